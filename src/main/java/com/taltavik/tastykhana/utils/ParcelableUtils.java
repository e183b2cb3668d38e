/*
 * Lets a SparseArrayCompat travel in a Parcel as a size header followed by key and value pairs,
 * with a negative size marking null. The reader needs the class loader of the value types. The
 * writer and the reader must change in step, because the Parcel holds no field names.
 */
package com.taltavik.tastykhana.utils;

import android.os.Parcel;
import android.support.v4.util.SparseArrayCompat;

/**
 * Parcel helpers for types the Parcel class has no methods for.
 */
public class ParcelableUtils {

    /**
     * Writes the size (-1 for null), then each key and value in key order.
     */
    public static void writeSparseArray(Parcel out, SparseArrayCompat<?> array) {
        if (array == null) {
            out.writeInt(-1);
        } else {
            int size = array.size();
            out.writeInt(size);
            for (int i = 0; i < size; i++) {
                out.writeInt(array.keyAt(i));
                out.writeValue(array.valueAt(i));
            }
        }
    }

    /**
     * Reads an array written by {@link #writeSparseArray(Parcel, SparseArrayCompat)}.
     */
    @SuppressWarnings("unchecked")
    public static <T> SparseArrayCompat<T> readSparseArray(Parcel in, ClassLoader loader) {
        // Any negative size restores null, so the -1 written for null round-trips; a size of zero
        // gives an empty array, not null.
        int size = in.readInt();
        if (size < 0) {
            return null;
        }
        SparseArrayCompat<T> array = new SparseArrayCompat<T>(size);
        for (int i = 0; i < size; i++) {
            int key = in.readInt();
            // The cast is unchecked: readValue returns whatever type was written, and a wrong T
            // only fails later, where the caller uses the value.
            array.put(key, (T) in.readValue(loader));
        }
        return array;
    }
}
