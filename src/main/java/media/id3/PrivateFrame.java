/*
 * Holds a PRIV ID3 frame, an owner string plus raw bytes, and makes it Parcelable, with equality
 * and hashing over both fields.
 */
package media.id3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

import parcel.IndexedCreator;

public final class PrivateFrame extends Id3Frame {
   public static final Parcelable.Creator<PrivateFrame> CREATOR = new IndexedCreator(15);
   public final byte[] data;
   public final String owner;

   public PrivateFrame(String owner, byte[] data) {
      super("PRIV");
      this.owner = owner;
      this.data = data;
   }

   public PrivateFrame(Parcel parcel) {
      super("PRIV");
      this.owner = parcel.readString();
      // Fields are read in the same order writeToParcel writes them, owner then bytes; changing
      // one side alone would misread the parcel.
      this.data = parcel.createByteArray();
   }

   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(other != null && PrivateFrame.class == other.getClass()) {
         PrivateFrame frame = (PrivateFrame)other;
         return Objects.equals(this.owner, frame.owner) && Arrays.equals(this.data, frame.data);
      } else {
         return false;
      }
   }

   public final int hashCode() {
      String owner = this.owner;
      int ownerHash;
      if(owner != null) {
         ownerHash = owner.hashCode();
      } else {
         ownerHash = 0;
      }

      // Seeds with 17 and multiplies by 31. For example, a null owner and empty data give (0 +
      // 527) * 31 + 1 = 16338.
      return (ownerHash + 527) * 31 + Arrays.hashCode(this.data);
   }

   public final String toString() {
      // Only the owner is printed; the byte payload is left out.
      return this.id + ": owner=" + this.owner;
   }

   public final void writeToParcel(Parcel parcel, int flags) {
      parcel.writeString(this.owner);
      parcel.writeByteArray(this.data);
   }
}
