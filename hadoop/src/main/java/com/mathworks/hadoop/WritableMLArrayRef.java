package com.mathworks.hadoop;

import com.mathworks.jmi.types.MLArrayRef;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.apache.hadoop.io.Writable;

/** 
 * A custom writable that can de/serialize a Matlab object.
 * We wrap an MLArrayRef object on deserialization.  On serialization,
 * we unwrap the MLArrayRef back to a byte array, which is written
 * to the backend driver/framework.
 *
 */
public class WritableMLArrayRef implements Writable, Serializable {
	/**
	 * Tests whether the MLArrayRef is a numeric type or not.
	 */
	public static boolean IsNumericType(MLArrayRef ref) {
	        return   ref.isChar()
	               ||ref.isDouble()
	               ||ref.isSingle()
	               ||ref.isUint16()
	               ||ref.isInt16()
	               ||ref.isUint8()
	               ||ref.isInt8()
	               ||ref.isUint32()
	               ||ref.isInt32()
	               ||ref.isUint64()
	               ||ref.isInt64();
        }

	/**
	 * Test to verify that this class supports de/serializing the type
	 * represented in the MLArrayRef.
	 */
	public static boolean IsWritable(MLArrayRef ref) {
	        return      ref.isCell()
	                  ||ref.isStruct()
			  ||IsNumericType(ref);
	}

	/**
	 * The wrapped MLArrayRef, set on construction or on deserialization.
	 */
        private MLArrayRef mlRef = null;

		static {
			// Load the shared library via JNI.
			String baseLibName = "mwhadoopserializer",
			   libName = "";
			String os = System.getProperty("os.name").toLowerCase();
			if (os.indexOf("win") > -1) {
				// System.loadLibrary adds no "lib" prefix on Windows, so it is added here to load
				// the same lib-prefixed file name that Linux and macOS resolve to.
				libName = "lib" + baseLibName;
			} else if (os.indexOf("nux") > -1) {
				libName = baseLibName;
			} else if (os.indexOf("mac") > -1) {
				libName = baseLibName;
			}
			System.loadLibrary(libName);
		}

        public WritableMLArrayRef () { setMLRef(null); };

        public WritableMLArrayRef (MLArrayRef mlRef) { setMLRef(mlRef); };

	public static byte[] toByteArrayFromCell (MLArrayRef mlCellRef) {
		// The assert runs only with -ea. Callers must pass a 1x1 cell, and only its single element
		// is serialized.
		assert mlCellRef.isCell() && (mlCellRef.getNDimensions() == 2) &&
		   mlCellRef.getM()==1 && mlCellRef.getN()==1;
		return toByteArray(mlCellRef.cellAt(0));
	}

        public MLArrayRef getMLRef () { return mlRef; }

        private void setMLRef (MLArrayRef mlRef) { this.mlRef = mlRef; }
        
        /**
         * Expects the layout that write produces: a 4-byte big-endian length, then that many
         * bytes.
         */
        public void readFields(DataInput input) throws IOException {        
		// First, read the number of serialized bytes.
		int numSerializedBytes = input.readInt();
		// Negative lengths are rejected here because readBytes would otherwise return an empty
		// array for them.
		if (numSerializedBytes < 0) {
			throw new IOException(
			  "Invalid serialized length: " + numSerializedBytes);
		}

		// Second, read the serialized bytes into an array.
		byte[] serializedBytes = readBytes(input, numSerializedBytes);

		setMLRef(convertToMLArrayRef(serializedBytes));
	}

	/**
	 * Reads exactly length bytes, growing the buffer only as data arrives.
	 */
	private static byte[] readBytes(DataInput input, int length)
	  throws IOException {
		// Reading in chunks of at most 8192 bytes means a corrupt or huge length only grows the
		// buffer as data actually arrives, and a short stream fails in readFully with EOFException
		// first. For 20000 bytes the reads are 8192, 8192 and 3616. A length of 0 returns an empty
		// array.
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			input.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

        public void write(DataOutput output) throws IOException {        
		// Only cell, struct, numeric or char arrays reach the native converter; anything else
		// fails before any bytes are written.
		if (!IsWritable(getMLRef())) {
			throw(new IOException(
			  "We have chosen to not allow serializing this type."));
		}
		byte[] serializedBytes = convertToByteArray(getMLRef());

		// First, write the number of bytes to be serialized.
		output.writeInt(serializedBytes.length);

		// Second, write the array.
		output.write(serializedBytes);
	}

	public static byte[] toByteArray(MLArrayRef ref) {
		return convertToByteArray(ref);
	}
	public static MLArrayRef fromByteArray(byte[] arr) {
		return convertToMLArrayRef(arr);
	}

	/**
	 * Convert the MLArrayRef to a byte array via JNI.
	 */
	native private static byte[] convertToByteArray(
	  MLArrayRef ref);

	/**
	 * Convert the byte array to a MLArrayRef via JNI.
	 */
	native private static MLArrayRef convertToMLArrayRef(
	  byte[] bytes);
}
