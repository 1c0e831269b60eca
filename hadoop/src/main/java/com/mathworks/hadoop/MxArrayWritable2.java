/*
 * Wraps a byte array as a Hadoop Writable, reusing BytesWritable's serialization unchanged.
 */
package com.mathworks.hadoop;

import org.apache.hadoop.io.BytesWritable;

public class MxArrayWritable2 extends BytesWritable{

	/**
	 * Hadoop creates Writables by reflection, which needs a no-argument constructor.
	 */
	public MxArrayWritable2(){
		super();
	}
	
	public MxArrayWritable2(byte[] bytes){
		super(bytes);
	}
}
