package com.mathworks.hadoop;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Reducer;

// MWReduceObject wraps the context given to a reducer.
// It provides a reduce iterator that abstracts the Hadoop iterator mechanism
// and a reduce context that abstracts writing the reducer output.
public class MWReduceObject implements Serializable {

	// reduce iterator
	ReduceIterator     riterator = null;
	// reduce context
	Object             rcontext  = null;
 
	// Abstracts the hadoop iterator access methods
	class ReduceIterator {

		/**
		 * Stays null until getvalues is called, so hasnext and getnext need getvalues to be called
		 * first for the current key.
		 */
		private Iterator<Object> iterator   = null;
		private Reducer.Context  context    = null;

		ReduceIterator(Reducer.Context context) {
			this.context = context;
		}

		/**
		 * Moves to the next key group. getvalues must be called again afterwards to iterate that
		 * key's values.
		 */
		public boolean nextkey() throws IOException,InterruptedException {
			return context.nextKey();
		}

		public Object getcurrentkey() throws IOException,InterruptedException {
			return context.getCurrentKey();
		}

		public Iterator<Object> getvalues() throws IOException, InterruptedException {
			Iterable<Object> values = context.getValues();
			iterator=values.iterator();
			return iterator;
		}

		public boolean hasnext() {
			return iterator.hasNext();
		}

		public Object getnext() {
			return iterator.next();
		}

		public String get(String prop) {
			return context.getConfiguration().get(prop); 
		}
  }

	// Abstracts the reduce context methods and output writable
	class ReduceContext { 

		private Reducer.Context   context     = null;
		private MWWritableOutput  kadapter    = null;
		private MWWritableOutput  vadapter    = null;
		private MWArrayWritable   mwArray     = null;
		private boolean           firstTime   = true;
		private String[]          cachedFiles = null;
		private boolean           isTextValue = false;

		ReduceContext(Reducer.Context context, String[] cachedFiles) {
			this.context=context;	
			this.cachedFiles = cachedFiles;
			// initialize the output writer adapters
			kadapter=new MWWritableOutput(context.getOutputKeyClass());
			// vadapter is built only for value classes other than MWArrayWritable. A null vadapter
			// later sends write down the MWArrayWritable path using mwArray.
			if (!context.getOutputValueClass().equals(MWArrayWritable.class)) {
				// When the output value class is Text, a missing (null) value
				// is written as empty text.
				if (context.getOutputValueClass().equals(Text.class)) {
					// Only a Text value class turns a null value into empty text. For other
					// classes, a null value goes to the adapter unchanged.
					isTextValue = true;
				}
				vadapter = new MWWritableOutput(context.getOutputValueClass());
			}
			else {
				mwArray = new MWArrayWritable();	
			}
		}
  
		public Reducer.Context getContext() {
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

		// addMultiple is called when outputting multiple keys and values
		public void addMultiple(Object[] keys, Object[] values) throws IOException, InterruptedException {
			if (null == keys) {
				// nothing to write
				return;
			}

			int numKeys = keys.length;
			int numValues = values.length;
			// Keys and values are paired by index, so the two arrays must have the same length.
			if (numKeys != numValues) {
				throw new IOException("The number of keys and values must match when they are both cell arrays." ); 
			}

			for (int i = 0; i < numKeys; i++) {
				// Checked per element, so nulls inside the value array get the same Text handling
				// as a single null value.
				if ((null == values[i]) && isTextValue) {
					write(keys[i],new Text("")); // a null value is treated as no value
				}
				else {
					write(keys[i],values[i]);
				}
			}
		}

		// add outputs key and value. addMulitple (defined above) is called when outputting multiple values
		public void add(Object keys, Object values) throws IOException, InterruptedException {
			if (null == keys) {
				// nothing to write
				return;
			}

			// if we're outputting a single key/value pair from a reducer:
			if (!(keys instanceof Object[])) {


				if ((null == values) && isTextValue) {
					write(keys, new Text("")); // a null value is treated as no value
				}
				else {
					write(keys,values);
				}
			}
			else {
				// we're outputting multiple keys/values pairs from a reducer

				if (!(values instanceof Object[])) {
					throw new IOException("Values must be an array when the reducer outputs multiple keys");
				}
				addMultiple((Object[]) keys, (Object[]) values);
			}
  	}


		public void write(Object key, Object value) throws IOException, InterruptedException {
			// Whether key and value are Writable is decided from the first pair only. Every later
			// pair is assumed to be of the same kind.
			if (firstTime) {
				kadapter.setWritable(key instanceof Writable);
				if (vadapter != null)
					vadapter.setWritable(value instanceof Writable);
				firstTime=false;
			}
			kadapter.setInstance(key);
			Writable theKey = kadapter.getInstance();
			if (vadapter != null) {
				vadapter.setInstance(value);
				context.write(theKey,vadapter.getInstance());
			}
			else {					
				// the output value class is MWArrayWritable, the assumption here is that the 
				// object is a MATLAB array in serialized form
				if (value.getClass().isArray()) {
					// The single mwArray instance is refilled and written again for each pair.
					mwArray.set(value);
					context.write(theKey,mwArray);
				}
				else {
					// The class must match exactly. A subclass of MWArrayWritable is rejected with
					// the exception below.
					if (value.getClass().equals(MWArrayWritable.class)) {
						context.write(theKey,value);
					}	
					else {
						throw new IOException("The values is not an array as expected");
					}
				}
			}
		}
	}

	// Abstracts the reduce context methods and output writable for a MATLAB array object
	class MatlabArrayReduceContext { 
		Reducer.Context    context=null;
		private boolean              firstTime=true;
		private String[]             cachedFiles=null;

		MatlabArrayReduceContext(Reducer.Context context, String[] cachedFiles) {
			this.context=context;
			this.cachedFiles=cachedFiles;
		}
  
		public Reducer.Context getContext() {
			return context;
		}

		public String get(String prop) {
			return context.getConfiguration().get(prop);
		}

		public String[] getCachedFiles() {
			return cachedFiles;
		}

		public boolean isMatlabKey() {
			return true;
		}

		public boolean isMatlabValue() {
			return true;
		}

		// addMultiple is called when outputting multiple keys and values
		public void addMultiple(Object[] keys, Object[] values) throws IOException, InterruptedException {
			if (null == keys) {
				// nothing to write
				return;
			}

			int numKeys = keys.length;
			int numValues = values.length;
			if (numKeys != numValues) {
				throw new IOException("The number of keys and values must match when they are both arrays." ); 
			}

			for (int i = 0; i < numKeys; i++) {
				// Every key and value element must be a byte array, or the cast fails.
				context.write(new MxArrayWritable((byte [])keys[i]), new MxArrayWritable((byte[]) values[i]));
			}
		}

		// add outputs key and value. addMulitple (defined above) is called when outputting multiple values
		public void add(byte[] keys, byte[] values) throws IOException, InterruptedException {
			if (null == keys) {
				// nothing to write
				return;
			}

			// just write out key/value pair from a reducer:
			context.write(new MxArrayWritable(keys),new MxArrayWritable(values));
		}
	}

	// create a context wrapper around a reducer or combiner and an iterator wrapper around 
	// its values. The inputs are the reducer context and the cached file names
	public MWReduceObject( Reducer.Context context, String[] cachedFiles) {
		boolean isMLArrayOutputKey=context.getOutputKeyClass().equals(MxArrayWritable.class);
		boolean isMLArrayOutputValue=context.getOutputValueClass().equals(MxArrayWritable.class);

		riterator = new ReduceIterator(context);
		// MatlabArrayReduceContext is chosen only when both the output key class and the output
		// value class are MxArrayWritable.
		if (isMLArrayOutputKey || isMLArrayOutputValue) {
			if (isMLArrayOutputKey && isMLArrayOutputValue) {
				rcontext=new MatlabArrayReduceContext(context, cachedFiles);
			}
			else {
				// rcontext stays null on this path, so getContext returns null.
				System.err.println("Error: Can not mix MxArrayWritable with other Writable for reduce output key/value classes.");
			}
		}
		else {
			rcontext=new ReduceContext(context, cachedFiles);
		}
	}

	public ReduceIterator getInterator() {
		return riterator;
	}

	/**
	 * Returns a ReduceContext, a MatlabArrayReduceContext or null, so callers must check the type
	 * before use.
	 */
	public Object getContext() {
		return rcontext;
	}
} // MWReduceObject end
