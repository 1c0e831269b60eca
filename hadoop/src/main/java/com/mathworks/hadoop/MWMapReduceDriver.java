/*
 * Configures and launches a Hadoop MapReduce job whose map and reduce steps can be MATLAB
 * functions run through a compiled runtime (MCR), JEXL expressions evaluated through reflection,
 * user-supplied Java classes, or Hadoop's own default classes. run checks the arguments, uploads
 * the CTF archive and records its paths in the configuration, merges a key=value settings file,
 * extends the native library paths for task JVMs, then picks the map and reduce types and sets the
 * job's classes. On the task side, MWMap and MWReduce build a runtime from the CTF named by
 * HDFSCTFFileName in setup and make one wrapper call per task, while the builtin classes compile
 * expressions once in setup and evaluate them per record or key. Driver and tasks share state only
 * through Configuration keys, mostly prefixed "mw.", plus the static
 * ChunkFileRecordReader.chunkSize set by the driver.
 */
package com.mathworks.hadoop;

import com.mathworks.mvm.MVM;
import com.mathworks.mvm.context.MvmContext;
import com.mathworks.mvm.exec.FutureResult;
import com.mathworks.mvm.exec.MatlabFevalRequest;
import com.mathworks.mvm.exec.MvmExecutionException;
import com.mathworks.toolbox.javabuilder.MWArray;
import com.mathworks.toolbox.javabuilder.MWCharArray;
import com.mathworks.toolbox.javabuilder.MWComponentOptions;
import com.mathworks.toolbox.javabuilder.MWCtfExtractLocation;
import com.mathworks.toolbox.javabuilder.MWCtfStreamSource;
import com.mathworks.toolbox.javabuilder.MWJavaObjectRef;
import com.mathworks.toolbox.javabuilder.internal.MWFunctionSignature;
import com.mathworks.toolbox.javabuilder.internal.MWMCR;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/* Driver for MATLAB Hadoop, Builtin Hadoop, Java Hadoop
 * 
 */
public class MWMapReduceDriver extends Configured implements Tool {
	/**
	 * Set in run from the mere presence of the mdebug key; when true the debug mapper and reducer
	 * are used, args[0] is taken as a settings file path instead of a CTF, and the MCR root check
	 * and library path update are skipped.
	 */
	private boolean mdebug = false;
	/**
	 * Set in run after the settings file is merged, so a jdebug line in that file also counts;
	 * when true run prints every configuration entry.
	 */
	private boolean jdebug = false; 
	/**
	 * True only when mw.mode is exactly "application"; it relaxes the argument count check,
	 * silences the missing-settings warning in parseSettings and forces both map and reduce types
	 * to MATLAB.
	 */
	private boolean appmode = false;
	
	/**
	 * Counter incremented by MWMap.invokeMap once for each wrapper call that throws.
	 */
	public static enum map{
		FAILED_CALLS
	}
	
	/**
	 * Counter incremented by MWReduce.invokeReduce on a failed wrapper call and by
	 * MWBuiltinReduce.reduce for each key whose processing throws.
	 */
	enum reduce {
		FAILED_CALLS
	}
	
	/**
	 * MWDebugMap and MWDebugReduce are for debugging purpose only
	 *
	 */
	public static class MWDebugMap extends Mapper<Object, Object, Object, Object> {
		
		/**
		 * Static, so after one debug map task fails in this JVM every later MWDebugMap run in it
		 * returns at once, and MWDebugReduce reads the same flag to skip its work.
		 */
		public static boolean taskFailed = false;
		@Override
		public void run(Context context) throws IOException, InterruptedException {
                    if(taskFailed){
                        return;
                    }
		// Exceptions are printed to standard output and swallowed, so Hadoop sees the task
		// complete; only the flag records the failure.
		try {
			setup(context);
                        invokeMap(context);
                        cleanup(context);
                } catch(Exception e){
                    taskFailed = true;
                    System.out.println(e.getMessage());
                    System.out.println("Exception:");
                    StackTraceElement st[] = e.getStackTrace();
                    for (StackTraceElement el : st){
                        System.out.println("\tat " + el.toString());
                    }
                }
		}
		
		/**
		 * Gets the split's file length, wraps the context in an MWMapObject with no cached files,
		 * and runs the map wrapper synchronously by blocking on the submitted request.
		 */
		public void invokeMap(Context context)throws IOException, InterruptedException {
		long fileSize = 0;
        InputSplit split = context.getInputSplit();
        
    	if (split instanceof FileSplit) {
        	FileSplit fileSplit = (FileSplit) split;
        	// This is the length of the whole file at the split's path, not of the split; a
        	// 1000-byte file cut into two splits passes 1000 to both map tasks, and a non-file
        	// split passes 0.
        	fileSize = FileSystem.get(context.getConfiguration()).getFileStatus(fileSplit.getPath()).getLen();
		}
		MWMapObject map = new MWMapObject(context, null, fileSize);
		
		MVM mvm = MvmContext.get();
		// A non-empty mw.mapwrapper replaces the default wrapper name; MWMap.setup applies the
		// same rule, and run uses the same key to choose the map type.
		String mapwrapper = context.getConfiguration().get("mw.mapwrapper");
		String mapMethodName = null;
        if (mapwrapper != null && ! mapwrapper.isEmpty()){
        	mapMethodName = mapwrapper;
        }else{
        	mapMethodName = "matlab.compiler.mlhadoop.internal.mapwrapper";
        }
       
        // Zero outputs are requested; the data object and the context object are the two
        // arguments.
        MatlabFevalRequest request = new MatlabFevalRequest(mapMethodName, 0,
                new Object[]{map.getData(), map.getContext()});
       
		FutureResult res = mvm.getExecutor().submit(request);
       		 
		try {
			// get blocks until the function finishes; interruption and execution errors are both
			// rethrown as IOException carrying only the message text.
			res.get();
		} catch (InterruptedException e) {
			throw new IOException(e.getMessage());
		} catch (MvmExecutionException e) {
			throw new IOException(e.getMessage());
		}
		}
	}
	
	public static class MWDebugReduce extends Reducer<Object, Object, Object, Object> {
		/**
		 * Per instance, unlike the static flag in MWDebugMap, so it only stops this reducer object
		 * from repeating work after its own failure.
		 */
		private boolean taskFailed = false;
		@Override
			public void run(Context context) throws IOException,
					InterruptedException {
				// A failed debug map in the same JVM also makes the reducer return without calling
				// setup or cleanup.
				if(MWDebugMap.taskFailed || taskFailed){
					return;
                }
                try {
                	
                	setup(context);
					invokeReduce(context);
					cleanup(context);
                }catch(Exception e){
                	taskFailed = true;
                	System.out.println(e.getMessage());
                    System.out.println("Exception:");
                    StackTraceElement st[] = e.getStackTrace();
                    for (StackTraceElement el : st){
                        System.out.println("\tat " + el.toString());
                    }
                }
                
			}
		
		public void invokeReduce(Context context) throws IOException, InterruptedException{
	        MVM mvm = MvmContext.get();
	        MWReduceObject reduce = new MWReduceObject(context, null);
	        
	        // A null context ends the call with an IOException before anything is submitted; the
	        // run method above then prints it and marks the task failed.
	        if(reduce.getContext() == null){
	        	throw new IOException("Unable to get the reduce context object");
	        }
	        // A non-empty mw.reducewrapper replaces the default wrapper name, the same rule
	        // MWReduce.setup and run use.
	        String redwrapper = context.getConfiguration().get("mw.reducewrapper");
	        
	        String redMethodName = null;
	        
	        if(redwrapper != null && !redwrapper.isEmpty()){
	        	redMethodName = redwrapper;
	        }else{
	        	redMethodName = "matlab.compiler.mlhadoop.internal.reducewrapper";
	        }
	        	        
	        MatlabFevalRequest request = new MatlabFevalRequest(redMethodName, 0,
	                new Object[]{reduce.getInterator(), reduce.getContext()});

	        FutureResult res = mvm.getExecutor().submit(request);
			
	        try {
				res.get();
			} catch (InterruptedException e) {
				throw new IOException(e.getMessage());
			} catch (MvmExecutionException e) {
				throw new IOException(e.getMessage());
			}
		}	
	}

	/**
	 * Maps each record through a MapUtil built in setup, which receives an optional JEXL
	 * expression from mw.map.builtin.exp plus the reflective evaluate, set and get methods. The
	 * JEXL classes are loaded by name, so they are needed on the task classpath only when an
	 * expression is configured.
	 */
	public static class MWBuiltinMap extends Mapper<Object, Object, Object, Object> {
        /**
         * Set from the presence of the jdebug key; controls the diagnostic prints in setup and
         * map.
         */
        private boolean debug = false;
        /**
         * Assigned at the end of setup; map skips every record while it is null.
         */
        private MapUtil mapUtil = null;
        /**
         * Makes the key and value class names print only for the first record of the task.
         */
        private boolean first = true;
        
		@Override
		protected void setup(Context context)throws IOException, InterruptedException {
			// errorMsg stays null unless an exception is caught. The trace is cut at this setup frame,
			// and the exception is kept as the cause.
			String errorMsg = null; 
			Exception cause = null;
			Object expression = null;
			Object jcontext = null;
			Method jeval = null;
			Method jset = null;
			Method jget = null;

			
			try{
				Configuration conf = context.getConfiguration(); 
				debug = conf.get("jdebug") != null;
				
				// When this key is absent no JEXL class is loaded and MapUtil receives null for
				// the expression, context and all three methods.
				String expr = conf.get("mw.map.builtin.exp");
				if(expr != null){
					Class jje = Class.forName("org.apache.commons.jexl2.JexlEngine");
					Class jmc = Class.forName("org.apache.commons.jexl2.MapContext");
					Class je = Class.forName("org.apache.commons.jexl2.Expression");
					Class jjc = Class.forName("org.apache.commons.jexl2.JexlContext");
										
					Object jeobj = jje.getConstructor().newInstance();
					jcontext = jmc.getConstructor().newInstance();
					
					// Entries are separated by ';' and each is "name,fully.qualified.Class", e.g.
					// "m,java.lang.Math;s,java.lang.String" registers m and s; entries that do not
					// split into exactly two parts are skipped, while a class that cannot be
					// loaded throws and fails setup.
					String regcls = conf.get("mw.map.builtin.registerclasses");
					if(regcls != null){
						Map<String, Object> funcs = new HashMap<String, Object>();
						String[] cls = regcls.split(";");
						for(String cl : cls){
							String[] pair = cl.split(",");
							if(pair.length == 2){
								funcs.put(pair[0], Class.forName(pair[1]));
								if(debug)
									System.out.println("Register name: " + pair[0] + " with " + pair[1]);
							}
						}
						// The whole map is handed to setFunctions on the same engine that then
						// creates the expression, so the registered names are available to it.
						Method setfuns = jje.getMethod("setFunctions", Map.class);
						setfuns.invoke(jeobj, funcs);
					}
					
					Method cemethod = jje.getMethod("createExpression", String.class);
					expression = cemethod.invoke(jeobj, expr);
										
					// evaluate takes a JexlContext, while set and get are looked up on MapContext;
					// the MapContext created above is the one object MapUtil receives for all
					// three.
					jeval = je.getMethod("evaluate", jjc);
					jset = jmc.getMethod("set", String.class, Object.class);
					jget = jmc.getMethod("get", String.class);				
				}
			
				// Built even without an expression, in which case every JEXL argument is null.
				mapUtil = new MapUtil(conf, expression, jcontext, jeval, jset, jget, debug);
			}catch(Exception e){
				cause = e;
				StackTraceElement st[] = e.getStackTrace();
				errorMsg = "";
				for (StackTraceElement el : st){
					errorMsg += el.toString() + "\n";
					if(el.getMethodName().equals("setup") && el.getClassName().endsWith("MWBuiltinMap")){
						break;
					}
				}
			}
			
			if(errorMsg != null){
				throw new IOException(errorMsg, cause);
			}
		}
		
		/**
		 * Every record goes to MapUtil.getKeyValues together with the context; this class writes
		 * no output itself.
		 */
		public void map(Object key, Object value, Context context) throws IOException, InterruptedException {
			if(mapUtil != null){
				if(first){
					first = false;
					if(debug){
						System.out.println("Map key class: " + key.getClass().getName());
						System.out.println("Map value class: " + value.getClass().getName());
					}
				}
							
				mapUtil.getKeyValues(key, value, context);
			}
		}
		
	}//end of class 
	
	/**
	 * Runs a whole map task as a single call to a wrapper function in the CTF: run replaces the
	 * Mapper record loop, so Mapper.map is never called and the wrapper reads records through the
	 * objects it is given. setup must run first because it creates fMCR.
	 */
	public static class MWMap extends Mapper<Object, Object, Object, Object> {

		private boolean debug = false; 
		/**
		 * HDFS path set by uploadCTFToDistributedCache under HDFSCTFFileName; when it is absent
		 * setup creates no runtime.
		 */
		private String CTFFileName = null;
		private String mapMethodName = null; 
		/**
		 * Stays null when no CTF path is configured; the invoke in invokeMap then throws and is
		 * counted as a failed call.
		 */
		private MWMCR fMCR = null;
		private String[] cachedFiles = null;
		private boolean appmode = false;

		@Override
		protected void setup(Context context)throws IOException, InterruptedException {
			try{
				
			Configuration conf = context.getConfiguration(); 
			
			debug = conf.get("jdebug") != null;
			// Compares against the exact string "application", matching the driver's own check.
			appmode = (conf.get("mw.mode") != null && conf.get("mw.mode").equals("application"));
			
			if(debug){
				System.out.println("************* classpath in reducer ****************");
				for(String entry : System.getProperty("java.class.path").split(File.pathSeparator))  
					System.out.println(entry); 
				System.out.println("******************************************");
			}
			
			CTFFileName = conf.get("HDFSCTFFileName");
			
	        String mapwrapper = conf.get("mw.mapwrapper");
	                
	        if(mapwrapper != null && !mapwrapper.isEmpty()){
	        	mapMethodName = mapwrapper;
	        }else{
	        	mapMethodName = "matlab.compiler.mlhadoop.internal.mapwrapper";
	        }
			
			
			// Only this branch starts a runtime; its elapsed time and a count go to the "Map MCR
			// Creation" counter group, so across a job Calls equals the number of map tasks that
			// created one.
			if(CTFFileName != null){
				long startTimeMs = System.currentTimeMillis();
				
				FileSystem fs = FileSystem.get(conf);
				InputStream ctfis = fs.open(new Path(CTFFileName)); 	
				// The HDFS stream feeds the CTF source, and EXTRACT_TO_CACHE selects where the
				// archive is extracted before the runtime starts.
				MWCtfStreamSource ctfsource = new MWCtfStreamSource(ctfis);
				MWComponentOptions sCtfFileCompOptions = new MWComponentOptions(new Object[] {
						MWCtfExtractLocation.EXTRACT_TO_CACHE,
						ctfsource
		        });
				
			    // A null runtime becomes an IOException that the catch below rethrows with frame
			    // text only, without this message.
			    fMCR = MWSharedMCRFactory.newInstance(sCtfFileCompOptions);
			    if (fMCR == null) { 
			    	throw new IOException("MCR initialization failed");
			    }
			    
			    context.getCounter("Map MCR Creation", "Time spent (ms)").increment(System.currentTimeMillis() - startTimeMs);
				context.getCounter("Map MCR Creation", "Calls").increment(1);
			}		
			}catch(Exception e){
				// Keeps frames from the throwing one up to and including the first MWMap.setup
				// frame, one per line; endsWith also matches the nested name
				// "MWMapReduceDriver$MWMap".
				StackTraceElement st[] = e.getStackTrace();
				String errorMsg = "";
				for (StackTraceElement el : st){
					errorMsg += el.toString() + "\n";
					if(el.getMethodName().equals("setup") && el.getClassName().endsWith("MWMap")){
						break;
					}
				}
				throw new IOException(errorMsg);
			}
		}
		
		/**
		 * Replaces Mapper.run with setup, one timed invokeMap and cleanup, adding the elapsed time
		 * and a count to the "Map Invocation" group; if invokeMap throws, neither counter moves
		 * and cleanup is not called.
		 */
		public void run(Context context) throws IOException, InterruptedException {
			setup(context);
			
			long startTimeMs = System.currentTimeMillis();
			invokeMap(context);
			context.getCounter("Map Invocation", "Time spent (ms)").increment(System.currentTimeMillis() - startTimeMs);
			context.getCounter("Map Invocation", "Calls").increment(1);
			
			cleanup(context);    
		 }
		
		/**
		 * Wraps the MWMapObject's data and context in MWJavaObjectRef arrays, adds the memento
		 * file name as a third argument in application mode, and calls the wrapper through fMCR
		 * with no outputs. Any failure increments map.FAILED_CALLS and is rethrown as an
		 * IOException whose message is stack frame text.
		 */
		public void invokeMap(Context context)throws IOException, InterruptedException {	
			Object[] results = null;
			if(debug)
				System.out.println(" ****** invokeMap ******");
			
			try{				
				long fileSize = 0;
		        InputSplit split = context.getInputSplit();
		        
		    	if (split instanceof FileSplit) {
		        	FileSplit fileSplit = (FileSplit) split;
		        	fileSize = FileSystem.get(context.getConfiguration()).getFileStatus(fileSplit.getPath()).getLen();
				}
		        		        
				MWMapObject mapObject = new MWMapObject(context, cachedFiles, fileSize);
				MWJavaObjectRef mapRef = new MWJavaObjectRef(mapObject.getData());
				MWJavaObjectRef mapCRef = new MWJavaObjectRef(mapObject.getContext());
				Object[] args = null;
				// Must equal the length of args because it is passed as the function signature's
				// input count: 2 normally, 3 in application mode.
				int numInputs = 2;
				int numOutputs = 0;
				String mapFcnFile = null;
				
				if(appmode){
					Configuration conf = context.getConfiguration();
					// Resolved by matching mw.appmemento against the local distributed-cache
					// files; throws when no file matches, which ends up as a failed call.
					mapFcnFile = MWMapReduceDriver.getApplicationMementoFileNameFromDistributedCache(conf);
					
					args = new Object[] {mapRef, mapCRef, new MWCharArray(mapFcnFile)};
					numInputs = 3;
				}else{
					args = new Object[] {mapRef, mapCRef};
				}
				
				try{
					System.out.println(" ****** Using map function in CTF ******");
					MWFunctionSignature sMap_wrapperSignature = new MWFunctionSignature(numOutputs, /* nargout */
	                        false, /* varargout */
							mapMethodName, /* function name */
	                        numInputs, /*numOfInputs*/
	                        true); /* functionHasStringInput */
					// An empty result list, matching the signature's nargout of 0.
					results = new Object[0];
	
					fMCR.invoke(Arrays.asList(results),
	                        Arrays.asList(args),
	                        sMap_wrapperSignature);
					
				}
				finally{
					 // Disposed in finally so the refs are released even when invoke throws.
					 MWArray.disposeArray(mapRef);
				     MWArray.disposeArray(mapCRef);
				}
				
				if(debug)
					System.out.println("Done with invokeMap");
			}
			catch(Exception e){
				context.getCounter(map.FAILED_CALLS).increment(1);
				
				// Frames are kept up to the first one whose method is named map in a class ending
				// with MWMap; when no frame matches, every frame of the trace is included.
				StackTraceElement st[] = e.getStackTrace();
				String errorMsg = "";
				for (StackTraceElement el : st){
					errorMsg +=  el.toString() + "\n";
					if(el.getMethodName().equals("map") && el.getClassName().endsWith("MWMap")){
						break;
                    }
                }
				
				throw new IOException(errorMsg);
			}
		}
		
	}
	
	/**
	 * Reduce counterpart of MWMap: run replaces the per-key loop with one wrapper call that
	 * receives a value iterator and a context from MWReduceObject, after setup has created a
	 * runtime from the same CTF.
	 */
	public static class MWReduce extends Reducer<Object, Object, Object, Object> {

		private boolean debug = false; 
		private String CTFFileName = null;
		private String reduceMethodName = null; 
		private MWMCR fMCR = null;
		private String[] cachedFiles = null;
		private boolean appmode = false;
		
		@Override
			protected void setup(Context context)throws IOException, InterruptedException {
			try{
				Configuration conf = context.getConfiguration(); 
				debug = conf.get("jdebug") != null;
				// Same exact-string check as the driver and MWMap.
				appmode = (conf.get("mw.mode") != null && conf.get("mw.mode").equals("application"));
			
				if(debug){
					System.out.println("************* classpath in reducer ****************");
					for(String entry : System.getProperty("java.class.path").split(File.pathSeparator))  
						System.out.println(entry); 
					System.out.println("******************************************");
				}
				
				// Without this key no runtime is created and the later invoke fails.
				CTFFileName = conf.get("HDFSCTFFileName");
				
		        String redwrapper = context.getConfiguration().get("mw.reducewrapper");
		                
		        if(redwrapper != null && !redwrapper.isEmpty()){
		        	reduceMethodName = redwrapper;
		        }else{
		        	reduceMethodName = "matlab.compiler.mlhadoop.internal.reducewrapper";
		        }
				
				// Elapsed time and a count go to the "Reduce MCR Creation" counter group, once per
				// reduce task that creates a runtime.
				if(CTFFileName != null){
					
					long startTimeMs = System.currentTimeMillis();
					
					FileSystem fs = FileSystem.get(conf);
					InputStream ctfis = fs.open(new Path(CTFFileName)); 	
					MWCtfStreamSource ctfsource = new MWCtfStreamSource(ctfis);
					MWComponentOptions sCtfFileCompOptions = new MWComponentOptions(new Object[] {
							MWCtfExtractLocation.EXTRACT_TO_CACHE,
							ctfsource
			        });
					
				    fMCR = MWSharedMCRFactory.newInstance(sCtfFileCompOptions);
				    if (fMCR == null) { 
				    	throw new IOException("MCR initialization failed");
				    }
				    
				    context.getCounter("Reduce MCR Creation" , "Time spent (ms)").increment(System.currentTimeMillis() - startTimeMs);
					context.getCounter("Reduce MCR Creation" , "Calls").increment(1);
				}
			}catch(Exception e){
				StackTraceElement st[] = e.getStackTrace();
				String errorMsg = "";
				for (StackTraceElement el : st){
					errorMsg += el.toString() + "\n";
					// Cut after the first MWReduce.setup frame; endsWith matches the nested name
					// with the outer class prefix.
					if(el.getMethodName().equals("setup") && el.getClassName().endsWith("MWReduce")){
						break;
					}
				}
				throw new IOException(errorMsg);
			}
		}
		
		 /**
		  * Same shape as MWMap.run, timed into the "Reduce Invocation" group; a throwing
		  * invokeReduce skips the counters and cleanup.
		  */
		 public void run(Context context) throws IOException, InterruptedException {
			setup(context);		
			
			long startTimeMs = System.currentTimeMillis();
			invokeReduce(context);
			context.getCounter("Reduce Invocation","Time spent (ms)").increment(System.currentTimeMillis() - startTimeMs);
			context.getCounter("Reduce Invocation","Calls").increment(1);
			
			cleanup(context);    
		}

		/**
		 * Builds refs for the iterator and context, adds the memento file as a third argument in
		 * application mode, and calls the wrapper with no outputs, disposing the refs afterwards.
		 * Every failure, including a null context, increments reduce.FAILED_CALLS and is rethrown
		 * with frame text only.
		 */
		public void invokeReduce(Context context) throws IOException, InterruptedException {	
			try{
			Object[] results = null;
			MWReduceObject reduceObject = new MWReduceObject(context,cachedFiles);
			
			if(reduceObject.getContext() == null){
				throw new IOException("Unable to get the reduce context object");
			}
			
			MWJavaObjectRef reduceRef = new MWJavaObjectRef(reduceObject.getInterator());
			MWJavaObjectRef reduceCRef = new MWJavaObjectRef(reduceObject.getContext());
			
			try{
				// Passed as the signature's input count, so it has to match args: 2 normally, 3
				// with the memento file name.
				int numInputs = 2;
				int numOutputs = 0;
				String reduceFcnFile = null;
				Object[] args = null;
				if(appmode){
					Configuration conf = context.getConfiguration();
					// Same lookup as the map side; both phases pass the file named by
					// mw.appmemento.
					reduceFcnFile = MWMapReduceDriver.getApplicationMementoFileNameFromDistributedCache(conf);
	
					args = new Object[] {reduceRef, reduceCRef, new MWCharArray(reduceFcnFile)};
					numInputs = 3;
				}else{
					args = new Object[] {reduceRef, reduceCRef};
				}
				
				System.out.println(" ****** Using reduce function in CTF ******");
				MWFunctionSignature sReduce_wrapperSignature = new MWFunctionSignature(numOutputs, /* nargout */
                        false, /* varargout */
                        reduceMethodName, /* function name */
                        numInputs, /*numOfInputs*/
                        true); /* functionHasStringInput */
				// Empty list to match nargout 0.
				results = new Object[0];
					
				fMCR.invoke(Arrays.asList(results),
				     		Arrays.asList(args),
					     	sReduce_wrapperSignature);
				
			}
			finally{
				 // The refs are released whether or not the wrapper call succeeds.
				 MWArray.disposeArray(reduceRef);
				 MWArray.disposeArray(reduceCRef);
			}
			if(debug)
				System.out.println("Done with reduce");
			}catch(Exception e){
				context.getCounter(reduce.FAILED_CALLS).increment(1);
				
				StackTraceElement st[] = e.getStackTrace();
				String errorMsg = "";
				for (StackTraceElement el : st){
					errorMsg +=  el.toString() + "\n";
					// Frames are kept up to the first method named reduce in a class ending with
					// MWReduce; if none matches, the full trace is used.
					if(el.getMethodName().equals("reduce") && el.getClassName().endsWith("MWReduce")){
						break;
					}
				}
				
				throw new IOException(errorMsg);
			}
		}
	}
	
	/**
	 * Reuses the builtin reducer with isCombiner set, so setup reads only mw.combine.builtin.exp
	 * and leaves the second expression null.
	 */
	public static class MWBuiltinCombine extends MWBuiltinReduce {
		public MWBuiltinCombine(){
			// The constructor runs before Hadoop calls setup, so the flag is already set when
			// setup picks the expression keys.
			this.isCombiner = true;
		}
	}
	
	public static class MWBuiltinReduce extends Reducer<Object, Object, Object, Object> {
        private boolean debug = false;
        /**
         * Package-private so the combiner subclass can set it; read only in setup.
         */
        boolean isCombiner = false;
     
        /**
         * Kept so reduce can create a fresh MapContext per key, keeping variables from one key out
         * of the next.
         */
        private Class jmapcontext = null;
        /**
         * expression1 is evaluated once per value and expression2 once per key after all values;
         * they communicate through the context variables var1, the current value, and r1, the
         * result.
         */
        private Object expression1 = null;
        private Object expression2 = null;
        private Method jeval = null;
        private Method jset = null;
        private Method jget = null;
        
		@Override
		protected void setup(Context context)throws IOException, InterruptedException {
			
			Configuration conf = context.getConfiguration(); 
			debug = conf.get("jdebug") != null;
			
			Object jeobj = null;
			Method ce = null; 
			String exp1 = null;
			String exp2 = null;
			
			if(isCombiner){
				if(debug)
					System.out.println("Using builtin combiner");
				exp1 = conf.get("mw.combine.builtin.exp");
			}else{
				if(debug)
					System.out.println("Using builtin reducer");				
				
				exp1 = conf.get("mw.reduce.builtin.exp1");
				exp2 = conf.get("mw.reduce.builtin.exp2");
			}
			
			try{
						
				// An empty or absent first expression leaves every JEXL field null, and reduce
				// then passes values through unchanged; exp2 is ignored in that case.
				if(exp1 != null && !exp1.isEmpty()){
					Class jje = Class.forName("org.apache.commons.jexl2.JexlEngine");
					jmapcontext = Class.forName("org.apache.commons.jexl2.MapContext");
					Class je = Class.forName("org.apache.commons.jexl2.Expression");
					Class jjc = Class.forName("org.apache.commons.jexl2.JexlContext");
										
					jeobj = jje.getConstructor().newInstance();
					
					ce = jje.getMethod("createExpression", String.class);
					expression1 = ce.invoke(jeobj, exp1);
										
					jeval = je.getMethod("evaluate", jjc);
					jset = jmapcontext.getMethod("set", String.class, Object.class);
					jget = jmapcontext.getMethod("get", String.class);
					
					// Same "name,Class;name,Class" format as the map side; registration on the
					// engine happens after expression1 was created from it.
					String regcls = conf.get("mw.reduce.builtin.registerclasses");
					if(regcls != null){
						Map<String, Object> funcs = new HashMap<String, Object>();
						String[] cls = regcls.split(";");
						for(String cl : cls){
							String[] pair = cl.split(",");
							if(pair.length == 2){
								funcs.put(pair[0], Class.forName(pair[1]));
								if(debug)
									System.out.println("Register name: " + pair[0] + " with " + pair[1]);
							}
						}
						Method setfuns = jje.getMethod("setFunctions", Map.class);
						setfuns.invoke(jeobj, funcs);
					}
					
					// Compiled with the same engine, so it sees the same registered functions; an
					// empty exp2 is still compiled here.
					if(exp2 != null){
						expression2 = ce.invoke(jeobj, exp2);
					}
				}						
			}catch(Exception e){
				// Frames are cut after the first MWBuiltinReduce.setup frame; the combiner's
				// frames also report this class name since setup is inherited, and the original
				// exception is kept as the cause.
				StackTraceElement st[] = e.getStackTrace();
				String errorMsg = "";
				for (StackTraceElement el : st){
					errorMsg += el.toString() + "\n";
					if(el.getMethodName().equals("setup") && el.getClassName().endsWith("MWBuiltinReduce")){
						break;
					}
				}
				throw new IOException(errorMsg, e);
			}
		}
		
		/**
		 * Without an expression, each value is written unchanged under Text(key.toString()). With
		 * one, var1 is set to each value and expression1 evaluated, expression2 runs once, and r1
		 * is read and written as a single output for the key; if expression1 adds var1 into r1,
		 * values 2, 3 and 4 give one output whose value is 9.
		 */
		public void reduce(Object key, Iterable<Object> values, Context context)throws IOException, InterruptedException {
			if(debug)
				System.out.println("Reduce, processing key: " + key.toString());
			
			try{
				boolean first = true;
				if(expression1 == null){
					for (Object value : values) {
						if(first){
							if(debug)
								System.out.println("Reduce value class: " + value.getClass().getName());
							first = false;
						}
						// The cast throws for a value that is not Writable; the outer catch counts
						// that key as failed, and values already written for it stay written.
						context.write(new Text(key.toString()), (Writable)value);
					}
				}else{
					if(this.jmapcontext != null){
						// A new context per key, so r1 starts unset for every key.
						Object jcontext = jmapcontext.getConstructor().newInstance();
						for (Object value : values) {
							if(first){
								if(debug)
									System.out.println("Reduce value class: " + value.getClass().getName());
								first = false;
							}
										
							jset.invoke(jcontext, "var1", value);
							// The evaluation result is discarded; only what the expression leaves
							// in the context, such as r1, is used.
							jeval.invoke(expression1, jcontext);
						}
						
						if(expression2 != null){
							jeval.invoke(expression2, jcontext);
						}
								
						Object results = jget.invoke(jcontext, "r1");
						
						// r1 never set means the key is written with NullWritable as its value.
						if(results == null){
							context.write(new Text(key.toString()), NullWritable.get());
						}else{
							MWWritableOutput adapter = null;
							MWArrayWritable mwArray = null;
							
							// If the job's output value class is not MWArrayWritable,
							// MWWritableOutput adapts the result to that class and is told whether
							// the result already implements Writable; otherwise the result must be
							// a Java array and goes into an MWArrayWritable.
							if(!context.getOutputValueClass().equals(MWArrayWritable.class)){
								adapter = new MWWritableOutput(context.getOutputValueClass());
								adapter.setWritable(results instanceof Writable);
							}
							else{
								mwArray = new MWArrayWritable();
							}
							
							if(adapter != null){
								adapter.setInstance(results);
								context.write(new Text(key.toString()), adapter.getInstance());
							}else{
								// A double[] result is accepted here, while a single Double raises
								// the IOException and the key is counted as failed.
								if(!results.getClass().isArray()){
									throw new IOException("The values is not an array as expected");
								}else{
									try{
										mwArray.set(results);
										context.write(new Text(key.toString()), mwArray);
									}catch(Exception ex){
										throw new IOException(ex.getMessage());
									}
								}
							}
						}
					}		
				} 					
			}catch(Exception e){
				// Failures are printed only under jdebug and counted in reduce.FAILED_CALLS, and
				// are not rethrown, so the task goes on with the next key.
				if(debug)
					e.printStackTrace();
				context.getCounter(reduce.FAILED_CALLS).increment(1);
			}
		}
	}
	
	/**
	 * MATLAB calls wrapper functions through the runtime, USERJAVA loads the class named in
	 * mw.mapper or mw.reducer, BUILTIN uses the JEXL classes, and DEFAULT sets no class so
	 * Hadoop's identity mapper or reducer runs.
	 */
	enum MapReduceType {MATLAB, USERJAVA, BUILTIN, DEFAULT};
	
	/**
	 * First adds each tmpjars entry to the system class loader, then merges key=value lines from
	 * the first settings source found into conf without replacing keys that are already set.
	 */
	private void parseSettings(Configuration conf) throws Exception{
		InputStream is = null;
		
		String tmpjars = conf.get("tmpjars");
		if(tmpjars != null && !tmpjars.isEmpty()){
			System.out.println("tmpjars: " + tmpjars);
			// Each comma-separated entry loses everything up to its first ':', e.g.
			// "file:/opt/x.jar" becomes "/opt/x.jar"; results of four characters or fewer are
			// skipped.
			String[] jars = tmpjars.split(",");
			// addURL is protected, so it is opened by reflection; this needs the system class
			// loader to be a URLClassLoader, otherwise invoke throws and parseSettings fails.
			Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] {URL.class}); 
			addURL.setAccessible(true);
			
			ClassLoader cl = ClassLoader.getSystemClassLoader();
			
			for(String jar : jars){
				int pos = jar.indexOf(':');
				String settingjar = jar;
				System.out.println("jar: " + jar);
				if(pos >= 0){
					settingjar = jar.substring(pos + 1);
				}
				
				if(settingjar.length() > 4){
					File file = new File(settingjar);
					URL url = file.toURI().toURL();
					addURL.invoke(cl, url);
				}
			}
		}
		
		ZipFile CTFPackage = null;
		// Only one source is tried, chosen by which key is set: an explicit settingfile path, else
		// the .META/MWHadoopSettings.txt entry inside the local CTF zip, else MWHadoopSettings.txt
		// on this class's classpath; a CTF without the entry does not fall back to the classpath
		// file.
		if(conf.get("settingfile") != null){
			is =  new FileInputStream(conf.get("settingfile"));
		}else if(conf.get("LocalCTFFileName") != null){
			//open CTF file to find setting file 
			CTFPackage = new ZipFile(new File(conf.get("LocalCTFFileName")), ZipFile.OPEN_READ);
			ZipEntry settingfile = CTFPackage.getEntry(".META/MWHadoopSettings.txt");
			if(settingfile != null)
				is = CTFPackage.getInputStream(settingfile);
		}else{
			ClassLoader cl = this.getClass().getClassLoader();
			is = cl.getResourceAsStream("MWHadoopSettings.txt");
		}
		
		if(is != null){
			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			
			String l;
		      while ( (l = r.readLine()) != null ) {
		    	  // Lines whose trimmed text starts with '#' are skipped; others split at the
		    	  // first '=', with both sides trimmed, so "mw.chunksize = 64" sets mw.chunksize
		    	  // to "64", and lines with no '=' or a leading '=' are ignored.
		    	  if(l.trim().startsWith("#"))
		    		  continue;
		    	  
		    	  int pos = l.indexOf('=');
		    	  if( pos > 0 ){
		    		  // Values already in the configuration win over the settings file, so -D
		    		  // options take precedence.
		    		  if(conf.get(l.substring(0, pos).trim()) != null){
		    			  continue;
		    		  }
		    		  conf.set(l.substring(0, pos).trim(), l.substring(pos+1).trim());
		    	  }
		      }
		      // Closing the reader closes the underlying stream; the zip, when one was opened, is
		      // closed after the warning branch.
		      r.close();
		      
		}else{
			if(!appmode)
                            System.out.println("Warning: setting file (MWHadoopSettings.txt or -D settingfile=< file>) not found!");
		}
		
		if(CTFPackage != null)
			CTFPackage.close();  
	}
	
	/**
	 * Builds a platform-specific list of runtime library directories under mw.mcrroot and adds it
	 * to mapred.child.env, mapred.child.java.opts and this JVM's java.library.path.
	 */
	public static void updateLibraryPath(Configuration conf) {
	    String path = System.getProperty("java.library.path");
	    if(path != null)
	    	path = path.trim();
	    
	    String mcr = conf.get("mw.mcrroot");
	    String os = System.getProperty( "os.name" ).toLowerCase();
	    
	    String classpath = null, libenv = null;

	    // With mw.mcrroot "/opt/mcr" on Linux the list is
	    // "/opt/mcr/runtime/glnxa64:/opt/mcr/bin/glnxa64" and the variable is LD_LIBRARY_PATH;
	    // only the Windows branch checks os.arch, the others always use 64-bit directory names.
	    if(os.indexOf("win") > -1){
	    	libenv = "PATH=";
	    	if(System.getProperty("os.arch").toLowerCase().indexOf("64") >= 0){
	    		classpath =  mcr + "\\runtime\\win64;" + mcr + "\\bin\\win64";
	    	}else{
	    		classpath =  mcr + "\\runtime\\win32;" + mcr + "\\bin\\win32";
	    	}
			
	    }else if(os.indexOf("nux") > -1){
	    	classpath =  mcr + "/runtime/glnxa64:"+ mcr + "/bin/glnxa64";
	    	libenv = "LD_LIBRARY_PATH=";
	    }else if(os.indexOf("mac") > -1){
	    	classpath =  mcr + "/runtime/maci64:"+ mcr + "/bin/maci64";
	    	libenv = "DYLD_LIBRARY_PATH=";
	    }else {
	    	// On an unrecognized OS nothing in conf or the library path is changed.
	    	System.err.printf("Platform not supported!");
	    	return;
	    }
	    
	    //update libpath for mappers/reducers
	    String env = conf.get("mapred.child.env");
	    String tmpdir = System.getProperty("java.io.tmpdir");
	    if(env != null && !env.isEmpty()){
	    	// MCR_CACHE_ROOT is added only when absent, pointing at this JVM's temp directory.
	    	int index = env.indexOf("MCR_CACHE_ROOT=");
	    	if(index < 0){
	    		env += ",MCR_CACHE_ROOT=" + tmpdir;
	    	}
	    	
	        // An existing variable gets the directories prepended, e.g. "LD_LIBRARY_PATH=/usr/lib"
	        // becomes "LD_LIBRARY_PATH=/opt/mcr/runtime/glnxa64:/opt/mcr/bin/glnxa64:/usr/lib";
	        // replace changes every occurrence of the prefix.
	        index = env.indexOf(libenv);
	        if( index >= 0){
	        	conf.set("mapred.child.env", env.replace(libenv, libenv + classpath + File.pathSeparator)); 
	        }else{
	        	conf.set("mapred.child.env", env + "," + libenv + classpath);
	        }
	    }else{
	    	conf.set("mapred.child.env", "MCR_CACHE_ROOT=" + tmpdir + "," + libenv + classpath);	            
	    }
	    System.out.println("mapred.child.env: " + conf.get("mapred.child.env"));
	    
	    //set java.library.path for the child JVMs
	    String jopts = conf.get("mapred.child.java.opts");
    	if(jopts != null && !jopts.isEmpty()){
    		// Same prepend rule for an existing -Djava.library.path option; otherwise the option
    		// is appended after a space.
    		int index = jopts.indexOf("-Djava.library.path=");
    		if(index >= 0){
    			conf.set("mapred.child.java.opts", jopts.replace("-Djava.library.path=", "-Djava.library.path=" + classpath + File.pathSeparator));
    		}else{
    			conf.set("mapred.child.java.opts", jopts + " -Djava.library.path=" + classpath); 
    		}
    	}else{
    		conf.set("mapred.child.java.opts", "-Djava.library.path=" + classpath);
    	}
    	System.out.println("mapred.child.java.opts: " + conf.get("mapred.child.java.opts"));
    	
    	//update the library path
    	if(path != null && !path.isEmpty()){
    		path += File.pathSeparator + classpath;
    	}else{
    		path = classpath;
    	}
    	
    	 try {
             //This enables the java.library.path to be modified at runtime
             System.setProperty("java.library.path", path);
             // ClassLoader caches the parsed library path in sys_paths; clearing it makes the next
             // native library lookup re-read the property, and if reflection fails only the
             // property change remains.
             Field fieldSysPath = ClassLoader.class.getDeclaredField( "sys_paths" );
             fieldSysPath.setAccessible( true );
             fieldSysPath.set( System.class.getClassLoader(), null );
             System.out.println("New java.library.path: " + path);
         } catch (Exception e) {
        	 e.printStackTrace();
         }
	}
	
	/**
	 * Reads optional class names from mw.* keys, treating empty as absent, and sets the mapper,
	 * reducer, combiner, formats, key/value classes, partitioner and comparators. Order matters:
	 * Text defaults are set first and then overridden, and the output format decision reads the
	 * key/value classes set just before it.
	 */
	void setMapReduceProperties(Job job, MapReduceType maptype, MapReduceType reducetype) throws Exception{
	    
		Configuration conf = job.getConfiguration();
		
		String inputFormat = conf.get("mw.inputformat");
		if(inputFormat == null || inputFormat.isEmpty()){
			inputFormat = null;
		}
		
		String outputFormat = conf.get("mw.outputformat");
		if(outputFormat == null || outputFormat.isEmpty()){
			outputFormat = null;
		}
		
		String mapOutputKey = conf.get("mw.mapoutputkey");
		if(mapOutputKey == null || mapOutputKey.isEmpty()){
			mapOutputKey = null;
		}
		
	    String mapOutputValue = conf.get("mw.mapoutputvalue");
    	if(mapOutputValue == null || mapOutputValue.isEmpty()){
    		mapOutputValue = null;
    	}

		String reduceOutputKey = conf.get("mw.outputkey");
		if(reduceOutputKey == null || reduceOutputKey.isEmpty()){
			reduceOutputKey = null;
		}
		
	    String reduceOutputValue = conf.get("mw.outputvalue");
    	if(reduceOutputValue == null || reduceOutputValue.isEmpty()){
    		reduceOutputValue = null;
    	}
    	
    	String partitioner = conf.get("mw.partitioner");
    	if(partitioner == null || partitioner.isEmpty()){
    		partitioner = null;
    	}

    	String sortComparator = conf.get("mw.sortcomparator");
    	if(sortComparator == null || sortComparator.isEmpty()){
    		sortComparator = null;
    	}
    	
    	String groupingComparator = conf.get("mw.groupingcomparator");
    	if(groupingComparator == null || groupingComparator.isEmpty()){
    		groupingComparator = null;
    	}
    	
		boolean isInSequence = false;
		String dsInType = conf.get("mw.ds.in.type");
		// "seqtext" and "seqraw" must match exactly, while "binary" matches in any case.
		if(dsInType != null && (dsInType.equals("seqtext") || dsInType.equals("seqraw") || dsInType.equalsIgnoreCase("binary"))){
			isInSequence = true;
		}
    	
		//map type
		switch (maptype) {
		case MATLAB:
			System.out.println("Using MATLAB mapper.");
			
			if(this.mdebug)
				job.setMapperClass(MWDebugMap.class);
			else
				job.setMapperClass(MWMap.class);
			
			// ChunkFileRecordReader applies only to MATLAB maps with no explicit format and
			// non-sequence input; the block after this switch can still replace it.
			if(inputFormat == null && !isInSequence){
				System.out.println("Set input format class to: ChunkFileRecordReader.");
				job.setInputFormatClass(ChunkFileRecordReader.class); 
			}
			break;
		case BUILTIN:
			System.out.println("Using builtin mapper.");
			job.setMapperClass(MWBuiltinMap.class);
			break;
		case DEFAULT:
			System.out.println("Using Hadoop default mapper.");
			break;
		case USERJAVA:
			System.out.println("Using user-supplied Java mapper.");
			// run selects USERJAVA only after Class.forName succeeded on this same name.
			job.setMapperClass(Class.forName(conf.get("mw.mapper")).asSubclass(Mapper.class));
			break;
		default:
			System.out.println("Not supported map type.");
			break;
		}
		
		// Precedence after the switch: a binary input type gives SequenceFileInputFormat even if
		// mw.inputformat is set, then mw.inputformat, then the other sequence types give
		// SequenceFileInputFormat.
		if(dsInType != null && dsInType.equalsIgnoreCase("binary")){
			System.out.println("Set input format class to: SequenceFileInputFormat.");
			job.setInputFormatClass(SequenceFileInputFormat.class);
		}else if(inputFormat != null){
			System.out.println("Set input format class to: " + inputFormat);
			job.setInputFormatClass(Class.forName(inputFormat).asSubclass(InputFormat.class));
		}else if(isInSequence){
			System.out.println("Set input format class to: SequenceFileInputFormat.");
			job.setInputFormatClass(SequenceFileInputFormat.class);
		}
		
		//reduce type
		switch (reducetype) {
		case MATLAB:
			System.out.println("Using MATLAB reducer.");
			if(this.mdebug)
				job.setReducerClass(MWDebugReduce.class);
			else
				job.setReducerClass(MWReduce.class);
			break;
		case BUILTIN:
			System.out.println("Using builtin reducer.");
			job.setReducerClass(MWBuiltinReduce.class);
			break;
		case DEFAULT:
			System.out.println("Using Hadoop default reducer.");
			break;
		case USERJAVA:
			System.out.println("Using user-supplied Java reducer.");
			job.setReducerClass(Class.forName(conf.get("mw.reducer")).asSubclass(Reducer.class));
			break;
		default:
			System.out.println("Not supported reduce type.");
			break;				
		}
		
		// The literal "built in" selects MWBuiltinCombine; any other value is loaded as a Reducer
		// class and a missing class fails job setup.
		if(conf.get("mw.combiner") != null){
			System.out.println("Set combiner class");
			if(conf.get("mw.combiner").equals("built in")){
				job.setCombinerClass(MWBuiltinCombine.class);
			}else{
				job.setCombinerClass(Class.forName(conf.get("mw.combiner")).asSubclass(Reducer.class));
			}
		}
				
		// Text is the starting class for all four keys and values; the checks below replace it
		// only in specific cases.
		job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        
        
        // An explicit mw.mapoutputkey wins; otherwise MATLAB map with MATLAB reduce uses
        // MxArrayWritable, and a DEFAULT mapper uses LongWritable, the key type TextInputFormat
        // produces.
        if(mapOutputKey != null){
        	job.setMapOutputKeyClass(Class.forName(mapOutputKey));
        }else{
    		if(maptype == MapReduceType.MATLAB && reducetype == MapReduceType.MATLAB){
    			job.setMapOutputKeyClass(MxArrayWritable.class);
    		}else{
    			if(maptype == MapReduceType.DEFAULT){
    				job.setMapOutputKeyClass(LongWritable.class);
    			}
    		}
        }
        
        if (mapOutputValue != null){
        	job.setMapOutputValueClass(Class.forName(mapOutputValue));
        }else{
        	if(maptype == MapReduceType.MATLAB && reducetype == MapReduceType.MATLAB){
				job.setMapOutputValueClass(MxArrayWritable.class);
			}
        }
        
        // An MxArrayWritable map key forces an MxArrayWritable map value, overriding an explicit
        // mw.mapoutputvalue.
        if(job.getMapOutputKeyClass().equals(MxArrayWritable.class)){
    		job.setMapOutputValueClass(MxArrayWritable.class);
    	}
        
        if (reduceOutputKey != null){
        	job.setOutputKeyClass(Class.forName(reduceOutputKey));
        }else{
        	// A DEFAULT reducer gets LongWritable output keys unless mw.outputkey names another
        	// class.
        	if(reducetype == MapReduceType.DEFAULT){
        		job.setOutputKeyClass(LongWritable.class);
        	}
        }
        
        if (reduceOutputValue != null){
        	job.setOutputValueClass(Class.forName(reduceOutputValue));
        }
        
        boolean isMLRedKey = job.getOutputKeyClass().equals(MxArrayWritable.class);
        boolean isMLRedValue = job.getOutputValueClass().equals(MxArrayWritable.class);
        String dsOutType = conf.get("mw.ds.out.type");
        
    	// A MATLAB reducer writes sequence files with MxArrayWritable keys and values when the
    	// output type is absent or binary, or either output class is already MxArrayWritable,
    	// overriding mw.outputformat; with type "text" and Text classes it falls to
    	// mw.outputformat if one is given.
    	if(reducetype == MapReduceType.MATLAB && 
    			(dsOutType == null || dsOutType.equalsIgnoreCase("binary") || isMLRedKey || isMLRedValue)){
    		
    		job.setOutputFormatClass(SequenceFileOutputFormat.class);
    		 job.setOutputKeyClass(MxArrayWritable.class);
    		 job.setOutputValueClass(MxArrayWritable.class);
    	}else if(outputFormat != null){
    		job.setOutputFormatClass(Class.forName(outputFormat).asSubclass(OutputFormat.class));
    	}
        
    	System.out.println("Set outputformat class to: " + job.getOutputFormatClass());
    	System.out.println("Set map output key class to: " + job.getMapOutputKeyClass());
    	System.out.println("Set map output value class to: " + job.getMapOutputValueClass());
    	System.out.println("Set reduce output key class to: " + job.getOutputKeyClass());
    	System.out.println("Set reduce output value class to: " + job.getOutputValueClass());
    	
    	if(partitioner != null){
    		System.out.println("Set partitioner to: " + partitioner);
    		job.setPartitionerClass(Class.forName(partitioner).asSubclass(Partitioner.class));
    	}
    	
    	if(sortComparator != null){
    		System.out.println("Set sort comparator to: " + sortComparator);
    		job.setSortComparatorClass(Class.forName(sortComparator).asSubclass(RawComparator.class));
    	}
    	
    	if(groupingComparator != null){
    		System.out.println("Set grouping comparator to: " + groupingComparator);
    		job.setGroupingComparatorClass(Class.forName(groupingComparator).asSubclass(RawComparator.class));
    	}
    	
    	//handle chunksize
		int chunksize = 0;
		// Given in kilobytes: 64 sets chunkSize to 65536 bytes, and zero or negative values leave
		// it unchanged; the field is static and set in this driver JVM.
		if(conf.get("mw.chunksize") != null){
			chunksize = conf.getInt("mw.chunksize", 0);
			if(chunksize > 0){
				ChunkFileRecordReader.chunkSize = chunksize * 1024;
				}
		}
	  }
	
	/**
	 * Returns the URI string of the local cache file whose last path component equals
	 * mw.appmemento. A null cache list throws, an empty array returns null, and the throw sits on
	 * the last iteration so earlier non-matching files are passed over.
	 */
	static String getApplicationMementoFileNameFromDistributedCache(Configuration conf) throws Exception{
		
		String filename = null;
		
		Path[] files = DistributedCache.getLocalCacheFiles(conf);
		if (null != files) {
	        for (int i=0; i < files.length; i++){
	
	            // files[i] is of type Path with scheme "file"
	            // get it as a string
	            String expectedFileName = conf.get("mw.appmemento"); 
	          
	            //utilizes getName method from File class.
	            File f = new File(files[i].toUri().toString());
	            if (f.getName().equals(expectedFileName)){
	            	filename = files[i].toUri().toString();
		            return filename;	
	            }
	            if (i == files.length-1){
	            	
	            	throw new IOException("Couldn't find map function in distributed cache.");
	            }
	        }
		 }else
		 {
			 throw new IOException("Distributed cache is empty.");
		 }

		return filename;
		}
		
	/**
	 * On an hdfs filesystem, copies the CTF into a job-named directory under the user's home, adds
	 * it to the distributed cache and marks the directory for deletion; on other filesystems the
	 * local path is used as is. Either way it sets LocalCTFFileName, read by parseSettings, and
	 * HDFSCTFFileName, read by the task setup methods.
	 */
	void uploadCTFToDistributedCache(Job job, Configuration conf, String CTFFileName) throws Exception{
			
			Path LocalCTFPath = new Path(CTFFileName);
			String CTFFileNameInDistCache = LocalCTFPath.getName();
			//upload CTF to hdfs
			FileSystem fs = FileSystem.get(conf);
			
			Path HDFSJobDir = new Path(fs.getHomeDirectory(), job.getJobName());
			Path HDFSCTFPath = LocalCTFPath;
			if(fs.getUri().getScheme().equals("hdfs")){
				
				int index = 0;
				// For a job named "wordcount" whose directory exists, the names wordcount0,
				// wordcount1 and so on are tried until one does not exist.
				while(fs.exists(HDFSJobDir)){ 
					HDFSJobDir = new Path(job.getJobName() + index);
					index++;
				}
		
				HDFSCTFPath = new Path(HDFSJobDir, new Path(CTFFileNameInDistCache));
				System.out.println("HDFSCTFPath=" + HDFSCTFPath);
				
				fs.copyFromLocalFile(LocalCTFPath, HDFSCTFPath);
				
				DistributedCache.addCacheFile(
	                    new URI(HDFSCTFPath.toString()), conf);
			
			System.out.println("Uploading CTF into distributed cache completed.");
			
			// deleteOnExit removes the directory when this FileSystem is closed, such as at JVM
			// shutdown.
			fs.deleteOnExit(HDFSJobDir);
			}
			conf.set("LocalCTFFileName", CTFFileName);
			conf.set("HDFSCTFFileName", HDFSCTFPath.toString());
		}
	
	@Override
	public int run(String[] args) throws Exception {
    
		Job job = new Job(getConf(), "MWMapReduceDriver");
				
	    job.setJarByClass(this.getClass());
	    Configuration conf = job.getConfiguration();
	    // Any value, even empty, turns debug mode on, since only presence is checked.
	    mdebug = (conf.get("mdebug") != null);
	    
	    appmode = (conf.get("mw.mode") != null && conf.get("mw.mode").equals("application")); 
	    
	    // Application mode does not need exactly three arguments, but args[1] and args[2] are still
	    // read below as input and output paths, so it needs at least three.
	    if (!appmode || args == null || args.length < 3) {
	    	// Outside application mode exactly three arguments are needed.
	    	if (args == null || args.length != 3) {
	          if(mdebug)
	            System.err.printf("Usage: %s <settingfile> <input1[,input2,input3...]> <output>\n", getClass().getSimpleName());
	          else{
	            System.err.printf("Usage: %s [generic options] <CTF file> <input1[,input2,input3...]> <output>\n", getClass().getSimpleName());
	            ToolRunner.printGenericCommandUsage(System.err);
	          }
	          return -1;
	    	}
	    }
	    
	    //figure out hadoop version by jar path
	    if(job.getJar() != null && job.getJar().contains("jar" + File.separator + "a1.2.1" + File.separator))
	    	conf.set("mw.hdversion", "1");
	    else{
	    	// Any other jar path, or no jar at all, is treated as version 2.
	    	conf.set("mw.hdversion", "2");
	    }
	    
	    //upload CTF
	    if(mdebug){
	    	conf.set("settingfile", args[0]);
	    }else{
	    	File localCTFFile = new File(args[0]);
	    	// args[0] must name an existing regular file, not a directory.
	    	if (!localCTFFile.isFile() || !localCTFFile.exists()){
	    		System.err.printf("CTF file '%s' does not exist\n", args[0]);
	    		return -1;
	    	}
	    	
	    	String filename = localCTFFile.getName();
			// The job name is the CTF file name without its extension: "wordcount.ctf" gives
			// "wordcount", while ".ctf" keeps its full name because lastIndexOf returns 0.
			if(filename.lastIndexOf(".") > 0){
				filename = filename.substring(0, filename.lastIndexOf("."));
			}
			job.setJobName(filename);
			
	    	uploadCTFToDistributedCache(job, conf, args[0]);
	    }
	    
	    // args[1] may list several inputs separated by commas.
	    FileInputFormat.addInputPaths(job, args[1]);
	    FileOutputFormat.setOutputPath(job, new Path(args[2]));
          
	    // Settings are read after the CTF upload because uploadCTFToDistributedCache sets
	    // LocalCTFFileName, which parseSettings uses to find the settings file inside the CTF.
	    parseSettings(conf);
      
	    if(!mdebug){
	      String mcrroot = conf.get("mw.mcrroot");
	      // mw.mcrroot may come from -D or from the settings file, since the file was merged just
	      // above.
	      if(mcrroot == null || mcrroot.isEmpty()){
	        System.err.printf("MCR root is not specified with mw.mcrroot property!\n");
	        return -1;
	      }
	      updateLibraryPath(conf);
	    }
	          
	    this.jdebug = conf.get("jdebug") != null;
	    
	    // A non-empty mw.mapwrapper keeps MATLAB whatever mw.mapper says; otherwise an empty
	    // mw.mapper gives DEFAULT, "built in" gives BUILTIN, a loadable class gives USERJAVA, and
	    // a name that cannot be loaded leaves MATLAB.
	    MapReduceType maptype = MapReduceType.MATLAB;
	    String mapper = conf.get("mw.mapper");
	    String mapwrapper = conf.get("mw.mapwrapper");
	    if(mapwrapper == null || mapwrapper.isEmpty()){
		    if(mapper == null || mapper.isEmpty()){ 
		    	maptype = MapReduceType.DEFAULT;
		    }else if(mapper.equals("built in")){
			    maptype = MapReduceType.BUILTIN;
		    } else{
			    try{ 
			    	Class.forName(mapper);
			    	maptype = MapReduceType.USERJAVA;
			    }catch(Exception e){ 
			    	
			    } 
		    }
	    }
				    
	    // Same rules for the reducer, using mw.reducewrapper and mw.reducer.
	    MapReduceType reducetype = MapReduceType.MATLAB;
	    String reducer = conf.get("mw.reducer");
	    String redwrapper = conf.get("mw.reducewrapper");
	    if(redwrapper == null || redwrapper.isEmpty()){
	    	if(reducer == null || reducer.isEmpty()){
	    		reducetype = MapReduceType.DEFAULT;
	    	}else if(reducer.equals("built in")){
	    		reducetype = MapReduceType.BUILTIN;
	    	}else{
	    		try{
	    			Class.forName(reducer);
	    			reducetype = MapReduceType.USERJAVA;
	    		}catch(Exception e){
			  	
	    		}
	    	}
	    }
	    
	    if(jdebug){
		Iterator<Map.Entry<String, String>> it = conf.iterator();
		while(it.hasNext()){
		    Map.Entry<String, String> en = it.next();
		    System.out.println(en.getKey() + "=" + en.getValue());
		}
	    }
	    
	    // Only BUILTIN paired with DEFAULT is rejected; BUILTIN with MATLAB or USERJAVA is
	    // allowed.
	    if( (maptype == MapReduceType.BUILTIN && reducetype == MapReduceType.DEFAULT) || 
		(maptype == MapReduceType.DEFAULT && reducetype == MapReduceType.BUILTIN)){
		System.err.println("Error: can't mix builtin map/reduce function with default reduce/map function");
		return -1;
	    }
	   
	    // Override map/reduce types if using application mode
	    if(appmode){
			//application mode only supports MATLAB map/reduce functions
			maptype = MapReduceType.MATLAB;
			// These overrides come after the mix check, so a rejected mix still fails in
			// application mode.
			reducetype = MapReduceType.MATLAB;
		}
	
	    setMapReduceProperties(job, maptype, reducetype);
	    // Checked after setMapReduceProperties because explicit mw.mapoutputkey or
	    // mw.mapoutputvalue settings can introduce MxArrayWritable.
	    boolean isMLMapKey = job.getMapOutputKeyClass().equals(MxArrayWritable.class); 
	    boolean isMLMapValue = job.getMapOutputValueClass().equals(MxArrayWritable.class);
	    if(maptype != MapReduceType.MATLAB || reducetype != MapReduceType.MATLAB){
	    	if(isMLMapKey || isMLMapValue){
	    		System.err.println("Error: MxArrayWritable as map output key/value class is supported only if both mapper and reducer are Matlab functions.");
				return -1;
	    	}
	    }
	    
	    boolean isMLRedKey = job.getOutputKeyClass().equals(MxArrayWritable.class);
		boolean isMLRedValue = job.getOutputValueClass().equals(MxArrayWritable.class);

		// Explicit mw.outputkey or mw.outputvalue classes can also name MxArrayWritable, so
		// non-MATLAB reducers are checked here.
		if(reducetype != MapReduceType.MATLAB && (isMLRedKey || isMLRedValue)){
				System.err.println("Error: MxArrayWritable as reduce output key/value class is supported only if the reducer is a Matlab function.");
				return -1; 
		}
				
		
		System.out.println("*************** run ******************");
		// Prints progress while waiting; the exit code is 0 on success, 1 on job failure, and -1
		// from the earlier checks.
		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		String path = System.getProperty("java.library.path");
		System.out.println("java.library.path: " + path);
		
		// ToolRunner parses generic options such as -D into the configuration before run sees the
		// remaining arguments.
		int exitCode = ToolRunner.run(new MWMapReduceDriver(), args);
		System.exit(exitCode);
	}
}
