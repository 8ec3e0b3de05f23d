/*
 * Holds an ID3 URL frame with a caller-supplied frame ID, a nullable description and a nullable
 * URL, parcelled, compared and hashed over all three fields.
 */
package media.id3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import parcel.IndexedCreator;

public final class UrlFrame extends Id3Frame {
   public static final Parcelable.Creator<UrlFrame> CREATOR = new IndexedCreator(17);
   public final String description;
   public final String url;

   public UrlFrame(String id, String description, String url) {
      super(id);
      this.description = description;
      this.url = url;
   }

   public UrlFrame(Parcel parcel) {
      // The frame ID is the first string in the parcel, matching writeToParcel, so it is read
      // before the superclass is built.
      super(parcel.readString());
      this.description = parcel.readString();
      this.url = parcel.readString();
   }

   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(other != null && UrlFrame.class == other.getClass()) {
         UrlFrame frame = (UrlFrame)other;
         // The ID must be non-null here or this throws NullPointerException, while description and
         // URL may be null.
         return this.id.equals(frame.id) && Objects.equals(this.description, frame.description) && Objects.equals(this.url, frame.url);
      } else {
         return false;
      }
   }

   public final int hashCode() {
      // Folds the three fields in order with factor 31, counting null as 0. For example, with both
      // strings null the result is (id.hashCode() + 527) * 31 * 31.
      int result = (this.id.hashCode() + 527) * 31;
      String value = this.description;
      int valueHash = 0;
      if(value != null) {
         valueHash = value.hashCode();
      }

      result = (result + valueHash) * 31;
      value = this.url;
      valueHash = 0;
      if(value != null) {
         valueHash = value.hashCode();
      }

      return result + valueHash;
   }

   public final String toString() {
      return this.id + ": url=" + this.url;
   }

   public final void writeToParcel(Parcel parcel, int flags) {
      parcel.writeString(this.id);
      parcel.writeString(this.description);
      parcel.writeString(this.url);
   }
}
