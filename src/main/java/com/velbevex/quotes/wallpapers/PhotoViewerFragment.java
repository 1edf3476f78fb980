/*
 * Shows one photo page. newInstance stores the asset path, title, caption and caption visibility
 * in the arguments Bundle, hands over the CaptionStore as a plain field, and onCreateView builds
 * the page from them. The photo comes from the store at once when it is cached, or later through
 * an ImageLoadCallback keyed by the view's tag. setCaptionVisible writes the new state back into
 * the arguments, so a view built later starts from it, and then updates the current view when
 * there is one.
 */
package com.velbevex.quotes.wallpapers;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of a photo screen: the photo, with its title and caption over it.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ASSET_PATH = "assetPath";
    private static final String TITLE = "title";
    private static final String CAPTION = "caption";
    private static final String CAPTION_VISIBLE = "captionVisible";

    private CaptionStore captionStore;
    private View captions;

    public static PhotoViewerFragment newInstance(final String assetPath, final String title,
                                                  final String caption, final boolean captionVisible,
                                                  final CaptionStore captionStore) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ASSET_PATH, assetPath);
        args.putString(TITLE, title);
        args.putString(CAPTION, caption);
        args.putBoolean(CAPTION_VISIBLE, captionVisible);
        fragment.setArguments(args);
        fragment.captionStore = captionStore;
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_page, container, false);
        captions = view.findViewById(R.id.captions);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString(TITLE));
        ((TextView) view.findViewById(R.id.caption)).setText(args.getString(CAPTION));
        captions.setVisibility(args.getBoolean(CAPTION_VISIBLE) ? View.VISIBLE : View.GONE);

        // A fragment that the system recreates has lost the cache it was handed.
        if (captionStore == null) {
            captionStore = CaptionStore.getInstance(getActivity());
        }
        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        String path = args.getString(ASSET_PATH);
        // The tag is set before the request so that a decode finishing later still matches this
        // path in ImageLoadCallback.
        photo.setTag(path);
        BitmapDrawable cached = captionStore.getCachedImage(path, new ImageLoadCallback(photo, path));
        if (cached != null) {
            photo.setImageDrawable(cached);
            // A cache hit queues no decode, so clearing the tag marks the view as no longer
            // waiting.
            photo.setTag(null);
        }
        registerForContextMenu(photo);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With no view, setCaptionVisible only records the state in the arguments.
        captions = null;
    }

    /**
     * Shows or hides the title and caption, fading them when animate is true.
     */
    public void setCaptionVisible(final boolean visible, final boolean animate) {
        getArguments().putBoolean(CAPTION_VISIBLE, visible);
        // There is nothing to change when there is no view or it already shows the requested
        // state.
        if (captions == null || (captions.getVisibility() == View.VISIBLE) == visible) {
            return;
        }

        if (animate) {
            // Fades from 0 to 1 when showing and from 1 to 0 when hiding, over the platform's
            // short animation time.
            AlphaAnimation fade = new AlphaAnimation(visible ? 0f : 1f, visible ? 1f : 0f);
            fade.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            captions.startAnimation(fade);
        }
        captions.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
