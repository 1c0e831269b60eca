/*
 * Opens a Hadoop SequenceFile and reports the class names of its keys and values, kept in one
 * reader shared between calls. openFile must run before either name getter, which otherwise hits
 * the null reader; closeFile, dispose and finalize each close it and reset it to null, so repeats
 * do nothing.
 */
package com.mathworks.hadoop;

import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;

public class MWSequenceFileHeader {

	private SequenceFile.Reader reader = null;

	public MWSequenceFileHeader() 
	{
	}


	public void openFile(String file) throws Exception {
		Configuration conf = new Configuration();
		// The file system is picked from the scheme of the file URI, for example hdfs or file.
		FileSystem   fs = FileSystem.get(URI.create(file), conf);
		Path         path = new Path(file); 

		reader = new SequenceFile.Reader(fs, path, conf);
	
	}


	public String getKeyClassName() throws Exception {

		return reader.getKeyClassName();

	}


	public String getValueClassName() throws Exception {

		return reader.getValueClassName();

	}


	public void closeFile(){
		if (reader != null) {
			IOUtils.closeStream(reader);
			reader = null;
		}
		
	}

	@Override
	protected void finalize() { 
		if (reader != null) {
			IOUtils.closeStream(reader);
			reader = null;
    	}
    }
	
	public void dispose() {
		if (reader != null) {
			IOUtils.closeStream(reader);
			reader = null;
    	}		
	}
}
