/*
 * Rebuilds parcelled ID3 frames through one creator class whose index field picks the type:
 * createFromParcel reads a PrivateFrame or UrlFrame from the parcel, and newArray makes an array
 * of that same class.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import media.id3.PrivateFrame;
import media.id3.UrlFrame;

/**
 * One Parcelable.Creator for several classes; index picks the class: 15 PrivateFrame, 17 UrlFrame.
 */
@SuppressWarnings("unchecked")
public final class IndexedCreator<T> implements Parcelable.Creator<T> {

    public final int index;

    /**
     * Any int is accepted here; an index other than 15 or 17 throws IllegalStateException only
     * when the creator is used.
     */
    public IndexedCreator(int index) {
        this.index = index;
    }

    @Override
    public T createFromParcel(Parcel source) {
        switch (index) {
            case 15:
                return (T) new PrivateFrame(source);
            case 17:
                return (T) new UrlFrame(source);
            default:
                throw new IllegalStateException("no creator " + index);
        }
    }

    @Override
    public T[] newArray(int size) {
        switch (index) {
            case 15:
                return (T[]) new PrivateFrame[size];
            case 17:
                return (T[]) new UrlFrame[size];
            default:
                throw new IllegalStateException("no creator " + index);
        }
    }
}
