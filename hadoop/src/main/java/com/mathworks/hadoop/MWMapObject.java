/*
 * Bundles what a map task works with. MapData pulls input records and configuration values from
 * the Mapper.Context and carries the input file size. An output context turns the keys and values
 * handed to it into Writables and writes them back to the same Mapper.Context. The constructor
 * picks MapContext when the map output value class is MxArrayWritable, where values arrive as byte
 * arrays. Otherwise it picks WritableMapContext, which sends values through MWWritableOutput or
 * wraps arrays in MWArrayWritable. getContext returns Object, so callers must know which of the
 * two classes it holds.
 */
package com.mathworks.hadoop;

import java.io.IOException;
import java.io.Serializable;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * A class encapsulating a Map input key-value pair.
 * It also wraps the context that receives the map output.
 *
 */
public class MWMapObject implements Serializable {

    private MapData mdata = null;
    /**
     * Typed as Object because it holds either a MapContext or a WritableMapContext, and the two
     * share no common type.
     */
    private Object mcontext = null;
    
    /**
     * hasData() moves the underlying reader forward, and getKey()/getData() return the record it
     * is on, so hasData must be called first and reading stops once it returns false.
     */
    class MapData implements Serializable {

        private Mapper.Context context = null;
        private long fileSize; 
        MapData(Mapper.Context context, long fileSize) {
            this.context = context;
            this.fileSize = fileSize;
        }

        public Mapper.Context getContext() {
            return context;
        }

        /**
         * Each call consumes one record, so a second call before reading the key and value skips
         * that record.
         */
        public boolean hasData() throws IOException, InterruptedException {
            return context.nextKeyValue();
        }

        public Object getKey() throws IOException, InterruptedException {
            return context.getCurrentKey();
        }

        public Object getData() throws IOException, InterruptedException {
            return context.getCurrentValue();
        }

        public String get(String prop) {
            return context.getConfiguration().get(prop);
        }

		public long getFileSize() {
			return fileSize;
		}

    }

    class MapContext implements Serializable {
        private Mapper.Context context = null;
        private boolean firstTime = true;
        private MWWritableOutput kadapter = null;
        private String[] cachedFiles = null;
        private boolean bMatlabKey = false;
        
        /**
         * bMatlabKey is worked out once here; when it is true, every key handed to add/addMultiple
         * must be a byte[] or the cast throws a ClassCastException.
         */
        MapContext(Mapper.Context context, String[] cachedFiles) {
            this.context = context;
            kadapter = new MWWritableOutput(context.getMapOutputKeyClass());
            this.cachedFiles = cachedFiles;
            bMatlabKey = context.getMapOutputKeyClass().equals(MxArrayWritable.class);
        }

        public Mapper.Context getContext() {
            return context;
        }

        public String get(String prop) {
            return context.getConfiguration().get(prop);
        }

        public String[] getCachedFiles() {
        	return cachedFiles;
        }
        
        public boolean isMatlabKey() {
            return bMatlabKey;
        }

        /**
         * Always true because the constructor of the outer class builds this context only when the
         * map output value class is MxArrayWritable.
         */
        public boolean isMatlabValue() {
            return true;
        }

        /**
         * A null key drops the output without any error. Keys are wrapped as MxArrayWritable when
         * bMatlabKey is set, and otherwise go through the key adapter.
         */
        public void add(Object keys, byte[] values) throws IOException, InterruptedException {
            if (keys == null) { //Null OK
                return;
            }
    
            if (bMatlabKey) {
            	context.write(new MxArrayWritable((byte[])keys), new MxArrayWritable(values));
            } else {
        		write(keys, new MxArrayWritable(values));
            }

        }

        public void addMultiple(Object[] keys, Object[] values) throws IOException, InterruptedException {
            if (keys == null) { //Null OK
                return;
            }
            // Lengths are compared before anything is written, so a mismatch leaves no partial
            // output from this call.
            if (keys.length != values.length) {
                throw new IOException("The numer of keys and values must match when they are both arrays.");
            }
            for (int index = 0; index < keys.length; index++) {
            	if (bMatlabKey) {
                    context.write(new MxArrayWritable((byte[])keys[index]), new MxArrayWritable((byte[])values[index]));
            	} else {
            		write(keys[index], new MxArrayWritable((byte[])values[index]));
            	}
            }
        }

        /**
         * The first key decides whether the adapter treats keys as Writable; later keys are
         * assumed to be of the same kind.
         */
        private void write(Object key, MxArrayWritable value) throws IOException, InterruptedException {
            if (firstTime) {
                kadapter.setWritable(key instanceof Writable);               
                firstTime = false;
            } 
            kadapter.setInstance(key);
            context.write(kadapter.getInstance(), value);
        }
        
    }
    
    class WritableMapContext implements Serializable {
        private Mapper.Context context = null;
        private MWWritableOutput vadapter = null;
        private MWWritableOutput kadapter = null;
        private MWArrayWritable mwArray = null;
        private boolean firstTime = true;
        private boolean isTextValue = false;
        private String[] cachedFiles = null;
        WritableMapContext(Mapper.Context context, String[] cachedFiles) {
            this.context = context;
            this.cachedFiles = cachedFiles;
            kadapter = new MWWritableOutput(context.getMapOutputKeyClass());
            // Three cases: a value class of MWArrayWritable uses the single mwArray; Text sets
            // isTextValue and uses a value adapter; any other class gets a value adapter only.
            if (!context.getMapOutputValueClass().equals(MWArrayWritable.class)) {
            	if (context.getMapOutputValueClass().equals(Text.class)) {
            		isTextValue = true;
            	}    	
            	vadapter = new MWWritableOutput(context.getMapOutputValueClass());	
            } else {
            	mwArray = new MWArrayWritable();
            }
        }

        public Mapper.Context getContext() {
            return context;
        }

        public String get(String prop) {
            return context.getConfiguration().get(prop);
        }

        public String[] getCachedFiles() {
        	return cachedFiles;
        }

        public boolean isMatlabKey() {
            return false;
        }

        public boolean isMatlabValue() {
            return false;
    	
        }

        /**
         * A scalar key writes one pair, and with Text output a null value becomes empty Text. An
         * array key needs an array value and is cast to Object[], so primitive arrays throw a
         * ClassCastException. For example, keys {"a","b"} with values {null,"x"} under Text output
         * write ("a","") and ("b","x").
         */
        public void add(Object keys, Object values) throws IOException, InterruptedException {
            if (keys == null) { //Null OK
                return;
            }

            if (!keys.getClass().isArray()) {
            	if (values == null && isTextValue) {
                    write(keys, new Text(""));
            	} else {
                    write(keys, values);
            	}
            } else {
                if (!values.getClass().isArray()) {
                   throw new IOException("Values must be an array when the reducer outputs multiple keys");
                }
                addMultiple((Object[])keys, (Object[])values);
            }
        }

        public void addMultiple(Object[] keys, Object[] values) throws IOException, InterruptedException {
            if (keys == null) { //Null OK
                return;
            }
            if (keys.length != values.length) {
                throw new IOException("The number of keys and values must match when they are both cell arrays");
            } 
            for (int index = 0; index < values.length; index++) {
            	if (values[index] == null && isTextValue) {
            		write(keys[index], new Text(""));
            	} else {
            		write(keys[index], values[index]);
            	}	
            }
        }
            
        /**
         * The first pair decides for the rest of the run whether keys, and values when an adapter
         * exists, are treated as Writable.
         */
        private void write(Object key, Object value) throws IOException, InterruptedException {
        	if (firstTime) {
                kadapter.setWritable(key instanceof Writable);
                if (vadapter != null) {
                    vadapter.setWritable(value instanceof Writable); 
                }
                firstTime = false;
            }
                          
            kadapter.setInstance(key);
            Writable theKey = kadapter.getInstance();
        	if (vadapter != null) {
            	vadapter.setInstance(value);	
            	context.write(theKey, vadapter.getInstance());
        	} else {
        		// With MWArrayWritable output, a ready-made MWArrayWritable is passed through
        		// unchanged, any other non-array value throws, and arrays are wrapped below.
        		if (!value.getClass().isArray()) {
        			if (value.getClass().equals(MWArrayWritable.class)) {
        				context.write(theKey, value); 
        			} else {
        				throw new IOException("The values are not an array as expected");
        			}			
        		} else {
        			// The same mwArray is reset and handed to context.write on every call, and
        			// set() rejects unsupported component types with an IllegalArgumentException.
        			mwArray.set(value);
        			context.write(theKey, mwArray); 
        		}         	
        	}      	
        }
              
    }

    public MWMapObject(Mapper.Context context, String[] cachedFiles, long fileSize) {
    	// Only the value class decides which context is built; how keys are handled is settled
    	// inside each context.
    	boolean isMLArrayOutput = context.getMapOutputValueClass().equals(MxArrayWritable.class);
        this.mdata = new MapData(context, fileSize);
        if (isMLArrayOutput) {
            this.mcontext = new MapContext(context, cachedFiles);
        } else {
        	this.mcontext = new WritableMapContext(context, cachedFiles);
        }
    }

    public MapData getData() {
        return mdata;
    }

    public Object getContext() {
        return mcontext;
    }
	
}
