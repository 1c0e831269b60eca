package com.mathworks.hadoop;

import org.apache.hadoop.io.BytesWritable;

/**
 * Serializable bytes holding a serialized MATLAB array
 */
public class MxArrayWritable extends BytesWritable {
   
   public MxArrayWritable() {
      super();
   }
   
   /**
    * Wraps the given array as the stored bytes; its length becomes the size.
    */
   public MxArrayWritable(byte[] bytes) {
      super(bytes);
   }
   
}
