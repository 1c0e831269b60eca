/*
 * Wraps plain Java values in one reusable Hadoop Writable whose class is chosen when the object is
 * built. The constructor maps the requested Writable class to a type tag and creates one empty
 * instance of it. Each call to setInstance then overwrites that same object, and getInstance hands
 * it back. When setWritable(true) has been called, incoming values are taken as Writables and
 * stored directly, with no conversion.
 */
package com.mathworks.hadoop;

import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.ByteWritable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

public class MWWritableOutput {
	enum classType {
		NOTSUPPORTED, TEXT, LONG, INT, DOUBLE, BYTES, BYTE, BOOLEAN, FLOAT
	};
	/**
	 * Stays NOTSUPPORTED when the class matches none of the eight cases; instance then stays null.
	 */
	private classType type = classType.NOTSUPPORTED;	
	private Writable instance = null;
	private boolean isWritable = false;

	public MWWritableOutput(Class<?> theClass) {
		setType(theClass);
	}
	
	public void setWritable(boolean isWritable) {
		this.isWritable = isWritable;
	}

	/**
	 * Matching uses Class.equals, so a subclass of Text or of any listed Writable is not matched
	 * and is left NOTSUPPORTED.
	 */
	private void setType(Class<?> theClass) {
		if (theClass.equals(Text.class)) {
			type = classType.TEXT;
			instance = new Text();
		} else if (theClass.equals(LongWritable.class)) {
			type = classType.LONG;
			instance = new LongWritable();
		} else if (theClass.equals(IntWritable.class)) {
			type = classType.INT;
			instance = new IntWritable();
		} else if (theClass.equals(DoubleWritable.class)) {
			type = classType.DOUBLE;
			instance = new DoubleWritable();
		} else if (theClass.equals(BytesWritable.class)) {
			type = classType.BYTES;
			instance = new BytesWritable();
		} else if (theClass.equals(ByteWritable.class)) {
			type = classType.BYTE;
			instance = new ByteWritable();
		} else if (theClass.equals(BooleanWritable.class)) {
			type = classType.BOOLEAN;
			instance = new BooleanWritable();
		}  else if (theClass.equals(FloatWritable.class)) {
			type = classType.FLOAT;
			instance = new FloatWritable();
		}
	}

	public Writable getInstance() {
		return instance;
	}

	public void setInstance(Object value) {
		// Passthrough is tested before the type check, so a Writable value is accepted even for a
		// class with no matching case.
		if (isWritable) {
			instance = (Writable) value;
		} else 	if (type == classType.NOTSUPPORTED) {
			throw new RuntimeException("The type of instance is: " + value.getClass() + ", which is NOT supported by MWWritableAdapter.");	
		} else {
			// Numeric cases accept any Number and narrow it; for example, a Double 3.7 given to an
			// INT target is stored as 3 through intValue().
			switch (type) {
			case LONG:
				((LongWritable) instance).set(((Number) value).longValue());
				break;
			case INT:
				((IntWritable) instance).set(((Number) value).intValue());
				break;
			case DOUBLE:
				((DoubleWritable) instance).set(((Number) value).doubleValue());
				break;
			// The whole byte array, from offset 0 to its full length, is copied into the
			// BytesWritable.
			case BYTES:
				((BytesWritable) instance).set((byte[]) value, 0,
						((byte[]) value).length);
				break;
			case BYTE:
				((ByteWritable) instance).set(((Byte) value).byteValue());
				break;
			case BOOLEAN:
				((BooleanWritable) instance).set(((Boolean) value).booleanValue());
				break;
			// Any object is accepted here because its toString() text is stored.
			case TEXT:
				((Text) instance).set(value.toString());
				break;
			case FLOAT:
				 ((FloatWritable) instance).set(((Number) value).floatValue());
				break;
			default:
			}
		}
	}
}
