/*
 * Parcelable with no state: writing adds nothing to the parcel, and each read returns a new empty
 * instance.
 */
package com.velbevex.quotes.wallpapers;

import android.os.Parcel;
import android.os.Parcelable;

public final class AudioItem implements Parcelable {
    private AudioItem() {
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Arrays are created empty, with room for the given count of items.
     */
    public static final Creator<AudioItem> CREATOR = new Creator() {
        @Override
        public final AudioItem createFromParcel(Parcel parcel) {
            return new AudioItem();
        }

        @Override
        public final AudioItem[] newArray(int i) {
            return new AudioItem[i];
        }
    };
}
