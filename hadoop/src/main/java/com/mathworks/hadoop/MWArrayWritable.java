/*
 * Serializes a one-dimensional array of Strings or of one of eight primitive types as a Hadoop
 * Writable. set() checks that the value is a non-null array, maps its component class to a short
 * type code through setType and caches the array length. write() emits the code as a short, then
 * the length as an int, then each element with the matching DataOutput call. readFields() reads
 * the code and length back, rejects codes outside 1 to num_types and negative lengths, allocates a
 * new array of that type and fills it with the matching DataInput calls, so the write and read
 * branches for each code must stay in step.
 */
package com.mathworks.hadoop;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;

import org.apache.hadoop.io.Writable;

/*
 * Hadoop Writable wrapping a one-dimensional Java array whose components are
 * Strings or primitives. The serialized form is the component type code, the
 * array length and then the elements.
 */
public class MWArrayWritable implements Writable {

    /**
     * Codes 1 to 9 are the tags written at the head of every serialized array, so renumbering one
     * makes previously written data decode as the wrong type; 0 means no type has been set, and
     * write() throws an IOException for it.
     */
    private static short TYPE_NOTSUPPORTED = 0;
    private static short JAVA_STRING = 1;
    private static short JAVA_LONG = 2;
    private static short JAVA_INT = 3;
    private static short JAVA_DOUBLE = 4;
    private static short JAVA_CHAR = 5;
    private static short JAVA_BYTE = 6;
    private static short JAVA_BOOLEAN = 7;
    private static short JAVA_FLOAT = 8;
    private static short JAVA_SHORT = 9;
    /**
     * Highest valid code; readFields accepts codes from 1 up to this value, so a new type needs a
     * code here plus a branch in setType, write, readFields and toString.
     */
    private static short num_types = 9;
    private short type = TYPE_NOTSUPPORTED;
    private Object instance = null;
    /**
     * Stays -1 until set() or readFields() runs; after either one it equals the element count of
     * instance.
     */
    private int length = -1;

    /**
     * Leaves the type at TYPE_NOTSUPPORTED, so write() throws until set() or readFields() has
     * filled the object.
     */
    public MWArrayWritable() {
    }

    /**
     * Fixes only the type code; instance stays null and length stays -1 until set() or
     * readFields() supplies an array.
     */
    public MWArrayWritable(Class<?> componentType) {
    	setType(componentType);
    }

    public MWArrayWritable(Object value) {    	
        set(value);
    }

    private static void checkArray(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("null value not allowed");
        }
        if (!value.getClass().isArray()) {
            throw new IllegalArgumentException("non-array value of class " + value.getClass() + " not allowed");
        }
    }

    /**
     * Matches exact classes only, so boxed types such as Long.class or Integer.class are rejected
     * with an IllegalArgumentException, just as any other unlisted class is.
     */
    private void setType(Class<?> theClass) {
    	if (theClass.equals(String.class)) {
    		type = JAVA_STRING;
    	} else if (theClass.equals(long.class)) {
    		type = JAVA_LONG;
    	} else if (theClass.equals(int.class)) {
    		type = JAVA_INT;
    	} else if (theClass.equals(double.class)) {
    		type = JAVA_DOUBLE;
    	} else if (theClass.equals(char.class)) {
    		type = JAVA_CHAR;
    	} else if (theClass.equals(byte.class)) {
    		type = JAVA_BYTE;
    	} else if (theClass.equals(boolean.class)) {
    		type = JAVA_BOOLEAN;
    	} else if (theClass.equals(float.class)) {
    		type = JAVA_FLOAT;
     	} else if (theClass.equals(short.class)) {
    		type = JAVA_SHORT;
    	} else {// Other types not handle yet, extend here
    		throw new IllegalArgumentException("The array class type " + theClass.getName() + " not supported by MWArrayWritable");
    	}

    }
    
    public Object get() {
        return instance;
    }

    /**
     * Stores the caller's array reference without copying it, so changes made to that array before
     * write() show up in the serialized output.
     */
    public void set(Object value) {
        checkArray(value);
        // For a two-dimensional array such as int[][] the component type is int[].class, which
        // setType rejects, so only flat arrays get through.
        Class<?> componentType = value.getClass().getComponentType(); // works only for 1-D arrays
        setType(componentType);
        instance = value;
        length = Array.getLength(instance);
    }

    /**
     * Layout example: an int[] {7, 8} becomes the short 3, the int 2 and then two 4-byte ints, 14
     * bytes in all.
     */
    public void write(DataOutput out) throws IOException {
    	out.writeShort(type);
        out.writeInt(length);
        if (type == JAVA_STRING) {
        	writeStringArray(out);
        } else if (type == JAVA_LONG) {
            writeLongArray(out);
        } else if (type == JAVA_INT) {
        	writeIntArray(out);
        } else if (type == JAVA_DOUBLE) {
            writeDoubleArray(out);
        } else if (type == JAVA_BYTE) {
        	writeByteArray(out);
        } else if (type == JAVA_CHAR) {
            writeCharArray(out);
        } else if (type == JAVA_BOOLEAN) {
        	writeBooleanArray(out);
        } else if (type == JAVA_FLOAT) {
            writeFloatArray(out);
        } else if (type == JAVA_SHORT) {
        	writeShortArray(out);
        } else {
            throw new IOException("Component type " + type + " is set as the output type, but no encoding is implemented for this type (needs to be between 1 and " + num_types + ", inclusive).");
        }        
    }

    public void readFields(DataInput in) throws IOException {
        short mytype = in.readShort();
        // The header is checked before anything is allocated, so a code of 0 or above num_types
        // fails without touching the current type, length or array.
        if (mytype < 1 || mytype > num_types) {
            throw new IOException("encoded array component type " + mytype + "is not a candidate primitive type (needs to be 0-" + num_types +  "7)");
        }
        
        int mylength = in.readInt();
        // Rejecting a negative length here keeps the array allocations below from throwing
        // NegativeArraySizeException.
        if (mylength < 0) {
            throw new IOException("encoded array length is negative " + mylength);
        }
        
        // Once the header passes, the fields are overwritten; if an element read fails after this
        // point, the object holds a new, partly filled array.
        type = mytype;
        length = mylength;

        // Each branch allocates a new array rather than reusing the old one, so an array obtained
        // through get() before this call is left unchanged.
        if (type == JAVA_STRING) {
        	instance = new String[length];
        	readStringArray(in);
        } else if (type == JAVA_LONG) {
        	instance = new long[length];
        	readLongArray(in);
        } else if (type == JAVA_INT) {
        	instance = new int[length];
        	readIntArray(in);
        } else if (type == JAVA_DOUBLE) {
        	instance = new double[length];
        	readDoubleArray(in);
        } else if (type == JAVA_BYTE) {
        	instance = new byte[length];
        	readByteArray(in);
        } else if (type == JAVA_CHAR) {
        	instance = new char[length];
        	readCharArray(in);
        } else if (type == JAVA_BOOLEAN) {
        	instance = new boolean[length];
        	readBooleanArray(in);
        } else if (type == JAVA_FLOAT) {
        	instance = new float[length];
        	readFloatArray(in);
        } else if (type == JAVA_SHORT) {
        	instance = new short[length];
        	readShortArray(in);
        } else {
        	throw new IOException("Encoded type " + type + " is not implemented (needs to be 0-" + num_types + "7).");
        }
    }
    
    /**
     * writeUTF emits a two-byte length and then modified UTF-8 bytes, so any single string whose
     * encoding exceeds 65535 bytes makes DataOutput throw a UTFDataFormatException.
     */
    private void writeStringArray(DataOutput out) throws IOException {
    	String[] v = (String[])instance;
    	for (int i=0; i < length; i++) {
            out.writeUTF(v[i]);
        }
    }

    private void writeBooleanArray(DataOutput out) throws IOException {
    	boolean[] v = (boolean[])instance;
    	for (int i=0; i < length; i++) {
            out.writeBoolean(v[i]);
        }
    }
    
    /**
     * Each char is written as two bytes, its raw UTF-16 code unit, with no charset conversion.
     */
    private void writeCharArray(DataOutput out) throws IOException {
    	char[] v = (char[])instance;
    	for (int i=0; i < length; i++) {
    		out.writeChar(v[i]);
        }
    }
    
    /**
     * Bytes are written in one bulk call instead of element by element; the byte layout matches
     * the read side, which uses readFully.
     */
    private void writeByteArray(DataOutput out) throws IOException {
    	out.write((byte[])instance, 0, length);
    }

    private void writeIntArray(DataOutput out) throws IOException {
    	int[] v = (int[])instance;
    	for (int i=0; i < length; i++) {
            out.writeInt(v[i]);
        }
    }

    private void writeLongArray(DataOutput out) throws IOException {
    	long[] v = (long[])instance;
    	for (int i=0; i < length; i++) {
            out.writeLong(v[i]);
        }
    }
    
    private void writeFloatArray(DataOutput out) throws IOException {
    	float[] v = (float[])instance;
    	for (int i=0; i < length; i++) {
            out.writeFloat(v[i]);
        }
    }
    
    private void writeShortArray(DataOutput out) throws IOException {
    	short[] v = (short[])instance;
    	for (int i=0; i < length; i++) {
            out.writeShort(v[i]);
        }
	} 

    private void writeDoubleArray(DataOutput out) throws IOException {
    	double[] v = (double[])instance;
    	for (int i=0; i < length; i++) {
            out.writeDouble(v[i]);
        }
    }
    private void readStringArray(DataInput in) throws IOException {
    	String[] v = (String[])instance;
    	for (int i=0; i < length; i++) {
            v[i] = in.readUTF();
        }
    }

    private void readBooleanArray(DataInput in) throws IOException {
    	boolean[] v = (boolean[])instance;
    	for (int i=0; i < length; i++) {
            v[i] = in.readBoolean();
        }
    }

    private void readCharArray(DataInput in) throws IOException {
    	char[] v = (char[])instance;
    	for (int i=0; i < length; i++) {
    		v[i] = in.readChar();
        }
    }
    
    /**
     * readFully blocks until exactly length bytes have arrived, or it throws an EOFException when
     * the stream ends early.
     */
    private void readByteArray(DataInput in) throws IOException {
    	in.readFully((byte[])instance, 0, length);
    }

    private void readIntArray(DataInput in) throws IOException {
    	int[] v = (int[])instance;
    	for (int i=0; i < length; i++) {
            v[i] = in.readInt();
        }
    }

    private void readLongArray(DataInput in) throws IOException {
    	long[] v = (long[])instance;
    	for (int i=0; i < length; i++) {
            v[i] = in.readLong();
        }
    }
    
    private void readFloatArray(DataInput in) throws IOException {
    	float[] v = (float[])instance;
    	for (int i=0; i < length; i++) {
            v[i] = in.readFloat();
        }
    }
    
    private void readDoubleArray(DataInput in) throws IOException {
    	double[] v = (double[])instance;
    	for (int i=0; i < length; i++) {
            v[i] = in.readDouble();
        }
    }
    
    private void readShortArray(DataInput in) throws IOException {
    	short[] v = (short[])instance;
    	for (int i=0; i < length; i++) {
            v[i] = in.readShort();
        }
	}

    /**
     * Returns null when no array is held or the array is empty. String arrays are joined with bare
     * commas, so {"a","b"} gives "[a,b]". Every other type goes through Arrays.toString, which
     * puts a space after each comma, so {1,2} gives "[1, 2]".
     */
    @Override
    public String toString() {
    	String out = null;
    	if (instance != null && length > 0) {
    		if (type == JAVA_STRING) {
    			String[] objs = (String[])instance;
    			// The first element is placed before the loop, so the loop starts at index 1 and
    			// adds a comma in front of each later element.
    			out = "[" + objs[0];
    			for (int i = 1; i < length; i++) {
    				out = out + "," + objs[i];
    			}    			
    			out = out + "]";
    		} else if (type == JAVA_LONG) {
    			out = Arrays.toString((long[])instance);
    		} else if (type == JAVA_INT) {
    			out = Arrays.toString((int[])instance);
    		} else if (type == JAVA_DOUBLE) {
    			out = Arrays.toString((double[])instance);
    		} else if (type == JAVA_BYTE) {
    			out = Arrays.toString((byte[])instance);
    		} else if (type == JAVA_CHAR) {
    			out = Arrays.toString((char[])instance);
    		} else if (type == JAVA_BOOLEAN) {
    			out = Arrays.toString((boolean[])instance);
    		} else if (type == JAVA_FLOAT) {
    			out = Arrays.toString((float[])instance);
    		} else if (type == JAVA_SHORT) {
    			out = Arrays.toString((short[])instance);
    		}
    	}    	
    	return out;
    }
}
