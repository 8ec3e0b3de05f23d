package app.bytes;

import java.util.Arrays;
import java.util.Objects;

import util.ByteText;

/**
 * Byte container that keeps its own copy of the given data.
 */
public final class ByteData {

    public final byte[] data;

    /**
     * Copies the first length bytes; length larger than data.length makes arraycopy throw, and a
     * negative length fails on the allocation.
     */
    public ByteData(byte[] data, int length) {
        // defensive copy of caller's buffer
        this.data = new byte[length];
        System.arraycopy(data, 0, this.data, 0, length);
    }

    // ========= FACTORY =========

    public static ByteData copyOf(byte[] src) {
        Objects.requireNonNull(src, "data must be non-null");
        return new ByteData(src, src.length);
    }

    // ========= ACCESSORS =========

    /** returns defensive copy */
    public byte[] toByteArray() {
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        return copy;
    }

    // ========= EQUALS / HASHCODE =========

    @Override
    public boolean equals(Object o) {
        // A null argument fails instanceof and returns false, so no separate null check is needed.
        if (!(o instanceof ByteData)) return false;
        return Arrays.equals(((ByteData) o).data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    // ========= DEBUG =========

    @Override
    public String toString() {
        return "Bytes(" + ByteText.encode(data) + ")";
    }
}
