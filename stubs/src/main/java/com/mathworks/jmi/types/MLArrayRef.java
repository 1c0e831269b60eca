/*
 * Stand-in for the MATLAB session's array type: a plain Java value with a MATLAB class name and
 * a size. Numeric, char and logical arrays hold a primitive array (double[], float[], byte[] for
 * int8/uint8, short[] for int16/uint16, int[] for int32/uint32, long[] for int64/uint64, char[],
 * boolean[]); a cell holds MLArrayRef[]; a struct holds its field names and, element by element,
 * one MLArrayRef per field. The native serializer (native/mwhadoopserializer.c) reads these fields.
 */
package com.mathworks.jmi.types;

import java.util.Arrays;
import java.util.Objects;

public class MLArrayRef {
    private final String className;
    private final int[] dims;
    private final Object data;
    private final String[] fieldNames;

    public MLArrayRef(String className, int[] dims, Object data) {
        this(className, dims, data, null);
    }

    public MLArrayRef(String[] fieldNames, int[] dims, MLArrayRef[] values) {
        this("struct", dims, values, fieldNames);
    }

    private MLArrayRef(String className, int[] dims, Object data, String[] fieldNames) {
        this.className = className;
        this.dims = dims.clone();
        this.data = data;
        this.fieldNames = fieldNames;
    }

    public boolean isChar() { return className.equals("char"); }
    public boolean isDouble() { return className.equals("double"); }
    public boolean isSingle() { return className.equals("single"); }
    public boolean isInt8() { return className.equals("int8"); }
    public boolean isUint8() { return className.equals("uint8"); }
    public boolean isInt16() { return className.equals("int16"); }
    public boolean isUint16() { return className.equals("uint16"); }
    public boolean isInt32() { return className.equals("int32"); }
    public boolean isUint32() { return className.equals("uint32"); }
    public boolean isInt64() { return className.equals("int64"); }
    public boolean isUint64() { return className.equals("uint64"); }
    public boolean isCell() { return className.equals("cell"); }
    public boolean isStruct() { return className.equals("struct"); }

    public int getNDimensions() {
        return dims.length;
    }

    public int getM() {
        return dims[0];
    }

    /** The product of the dimensions after the first. */
    public int getN() {
        int n = 1;
        for (int i = 1; i < dims.length; i++) {
            n *= dims[i];
        }
        return n;
    }

    public MLArrayRef cellAt(int index) {
        return ((MLArrayRef[]) data)[index];
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MLArrayRef)) {
            return false;
        }
        MLArrayRef that = (MLArrayRef) other;
        return className.equals(that.className) && Arrays.equals(dims, that.dims)
                && Arrays.equals(fieldNames, that.fieldNames)
                && Arrays.deepEquals(new Object[] {data}, new Object[] {that.data});
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, Arrays.hashCode(dims), Arrays.deepHashCode(new Object[] {data}));
    }

    @Override
    public String toString() {
        String value = Arrays.deepToString(new Object[] {data});
        return className + Arrays.toString(dims)
                + (fieldNames != null ? Arrays.toString(fieldNames) : "") + value.substring(1, value.length() - 1);
    }
}
