/*
 * Runs one map step by passing each input key and value through reflected methods of an evaluation
 * context and writing the results to Hadoop. jset stores the input as "key1" and "var1", jeval
 * evaluates the expression against that context, and jget reads back "r1" as the output value and
 * "key1" as the output key, which the expression may have changed. write2Context picks an output
 * wrapper on the first non-null value and reuses it for later records.
 */
package com.mathworks.hadoop;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.util.ReflectionUtils;

public class MapUtil implements Serializable {
    private boolean debug = false;
    private Object expression = null;
    private Object jcontext = null;
    private Method jeval = null;
    private Method jget = null;
    private Method jset = null;
    private MWWritableOutput adapter = null;
    private MWArrayWritable mwArray = null;
	
	public MapUtil(Configuration conf,Object expression,Object jcontext,Method jeval,Method jset,Method jget,boolean debug) {
		this.expression = expression;
		this.jcontext = jcontext;
		this.jeval = jeval;
		this.jset = jset;
		this.jget = jget;
		this.debug = debug;
	} 
	
	public void getKeyValues(Object inKey, Object inValue, Mapper.Context context) throws IOException {
		 // With no expression, the call writes nothing.
		 if (expression != null) {
		     try {
		         jset.invoke(jcontext, "key1", inKey);
		         jset.invoke(jcontext, "var1", inValue);
		         jeval.invoke(expression, jcontext);
		         Object value = jget.invoke(jcontext,"r1");
		         Object key = jget.invoke(jcontext,"key1");
		         // A null key after evaluation drops the record without writing.
		         if (key != null) { 
		        	 if (key.getClass().isArray()) {
		        		 // An array key fans out: keys {"a","b"} write the same value twice, once
		        		 // under each key.
		        		 for (String k : (String[]) key) 
		        			 write2Context(k, value, context);
		        	 } else {
		        		 write2Context(key.toString(), value, context); 
		        	 }
		         } 
		     } catch (Exception e) {
		         // The rebuilt message keeps stack frames up to MWBuiltinReduce.setup and drops
		         // frames beyond it; the exception itself is kept as the cause.
		         StackTraceElement [] st = e.getStackTrace();
		         String errorMsg = "";
		         // Frames run from the throw point outward, each on its own line.
		         for (StackTraceElement el : st) {
		             errorMsg += el.toString()+"\n";
		             if (el.getMethodName().equals("setup") && el.getClassName().endsWith("MWBuiltinReduce"))
		                 break; 
		         }
		         throw new IOException(errorMsg, e);
		     }   
		 }
	}

    private void write2Context(String key, Object value, Mapper.Context context) throws IOException, InterruptedException {
        if (value == null) {
            // A null value is written as an empty instance of the configured output value class.
            context.write(new Text(key), ReflectionUtils.newInstance(context.getMapOutputValueClass(), context.getConfiguration()));
        } else {
            // The wrapper is chosen only once, from the first non-null value; setWritable is fixed
            // from that value's type for every later record.
            if (adapter == null && mwArray == null) {
                if (!context.getMapOutputValueClass().equals(MWArrayWritable.class)) {
                    adapter = new MWWritableOutput(context.getMapOutputValueClass());
                    adapter.setWritable(value instanceof Writable);
                } else {
                    mwArray = new MWArrayWritable();
                }
            }

            if (adapter != null) {
                adapter.setInstance(value);
                context.write(new Text(key),adapter.getInstance());
            } else {
                // An array output class needs an array value, so a scalar fails here instead of
                // being written.
                if (!value.getClass().isArray())
                    throw new IOException("The values is not an array as expected");
                mwArray.set(value);
                context.write(new Text(key), mwArray);
            }
        }
    }
}
