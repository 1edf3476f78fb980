/*
 * Sizes this image view from its drawable's intrinsic aspect ratio, deriving height from width,
 * width from height, or both so the image fits the space. The constructor reads the sizing flags,
 * an optional ancestor ID and two ratios from style attributes into final fields, and onMeasure
 * uses them on every pass. The available space is the incoming spec sizes minus padding. It may
 * first be capped by a fraction of a matching ancestor's size and is then turned into EXACTLY
 * specs for the superclass.
 */
package com.velbevex.quotes.wallpapers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * {@link android.widget.ImageView} that can size one or both of its
 * dimensions from the aspect ratio of its drawable.
 * <p/>
 * The available size can optionally be limited by a ratio of the size
 * of an ancestor view given by its ID.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Constructor
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     *
     * @param context       Context
     * @param attrs         AttributeSet
     * @param defStyleAttr  Default style value
     */
    public AspectRatioImageView(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs,
                StyleableAttrs.Styleable.AspectRatioImageView, defStyleAttr, 0);

        // Bit 1 of the flag turns on height-from-width and bit 2 width-from-height, so a value of
        // 3 turns on both.
        int flag = a.getInt(0, 0);

        heightFromWidth = ((flag & 1) == 1);
        widthFromHeight = ((flag & 2) == 2);
        // -1 when the attribute is absent, which makes onMeasure skip the ancestor search.
        targetViewId = a.getResourceId(2, -1);
        // Both ratios default to 1, and onMeasure only looks for the ancestor when at least one
        // ratio differs from 1.
        widthRatio = a.getFloat(3, 1);
        heightRatio = a.getFloat(1, 1);

        // The TypedArray must not be read after recycling, so all values are copied into fields
        // first.
        a.recycle();
    }

    /**
     * Height resized based on width
     */
    private final boolean heightFromWidth;

    /**
     * Width resized based on height
     */
    private final boolean widthFromHeight;

    /**
     * ID of an ancestor view whose size limits this view's size (optional)
     */
    private final int targetViewId;

    /**
     * Width upper limit ratio based on target view size
     */
    private final double widthRatio;

    /**
     * Height upper limit ratio based on target view size
     */
    private final double heightRatio;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec mode is ignored, so the size is taken as the available space whatever the mode.
        int size_w = MeasureSpec.getSize(widthMeasureSpec);
        int size_h = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        double w = size_w - horizontalPadding;
        double h = size_h - verticalPadding;

        // Example: with widthRatio 0.5, an ancestor 1000 wide and 20 padding, limitW is 480, so an
        // available width of 700 drops to 480.
        if (targetViewId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
            ViewParent p = getParent();
            // Walks up the parent chain and stops at the first ancestor whose ID matches; without
            // a match nothing is capped.
            while (p != null) {
                View parent = (View) p;
                if (parent.getId() == targetViewId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is an explicit size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the ancestor's last
                        // measured width.
                        double limitW = widthRatio * (lp.width > 0
                                ? lp.width : parent.getMeasuredWidth()) - horizontalPadding;

                        double limitH = lp.height > 0
                                ? heightRatio * lp.height - verticalPadding
                                : heightRatio * parent.getMeasuredHeight()
                                - verticalPadding;

                        // Limits only shrink the space, and a non-positive limit is ignored.
                        if (limitW > 0d && w > limitW) {
                            w = limitW;
                        }
                        if (limitH > 0d && h > limitH) {
                            h = limitH;
                        }
                    }

                    break;
                }

                p = parent.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (heightFromWidth && widthFromHeight) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they are measured normally.
                if (dw > 0d && dh > 0d) {
                    // Example: 300x600 space and a 200x100 drawable give min(1.5, 6) = 1.5, so the
                    // view is 300x150 plus padding.
                    double ratio = Math.min(Math.abs(w / dw),
                            Math.abs(h / dh));

                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            (int) (dw * ratio + .5f) + horizontalPadding,
                            MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                    (int) (dh * ratio + .5f) + verticalPadding,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                double dw = d.getIntrinsicWidth();
                if (dw > 0d) {
                    double dh = d.getIntrinsicHeight();
                    // Example: width 400 and an 800x600 drawable give a height of 300, with the
                    // width spec passed on unchanged.
                    double height = w * dh / dw;
                    super.onMeasure(widthMeasureSpec, MeasureSpec
                            .makeMeasureSpec((int) (height + .5f) + verticalPadding,
                                    MeasureSpec.EXACTLY));

                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                double dh = d.getIntrinsicHeight();
                if (dh > 0d) {
                    double dw = d.getIntrinsicWidth();
                    // Example: height 300 and an 800x600 drawable give a width of 400, with the
                    // height spec passed on unchanged.
                    double width = h * dw / dh;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int) (width + .5f) + horizontalPadding,
                                    MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // No drawable to take a ratio from, so measure normally
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
