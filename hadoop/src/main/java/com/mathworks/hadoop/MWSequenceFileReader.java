/*
 * Reads key/value records from a set of Hadoop sequence files, one file at a time. addPaths splits
 * a comma-separated list, resolves each entry as a glob, expands matched directories one level
 * deep, keeps only files whose sequence file header opens, and opens the first of them. Callers
 * then loop on hasData, reading getKey and getData after each true result; when it returns false
 * they call hasFile to open the next file. The reader, the key and value holders, the file index,
 * the size and the record offset are state shared by these calls.
 */
package com.mathworks.hadoop;

import java.io.EOFException;
import java.net.URI;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.ReflectionUtils;

public class MWSequenceFileReader {
	
	private SequenceFile.Reader reader = null;
	private Writable key = null;
	private Writable value = null;
	private long fileSize = 0l;
	/**
	 * Byte offset in the current file where the most recently read record starts.
	 */
	private long position = 0l;
    private String currentFile = null;
    private Configuration conf = null;
    private FileSystem fs = null;
    private FileStatus[] fstatus = null;
    /**
     * Index into fstatus of the open file; -1 means no list or every file has been consumed.
     */
    private int findex = -1;
	
	public MWSequenceFileReader() {
	}
	
	public void addPaths(String files) throws Exception {
		
		if (files == null || files.trim().isEmpty()) {
			return;
		}
		// Resets the state so that each call replaces the previous file list instead of appending
		// to it.
		findex = -1;
		fstatus = null;
		if (reader != null) {
			closeFile();
		}
		String paths[] = files.split(",");
		conf = new Configuration();
		// Hadoop loads the implementation classes named below through this loader.
		conf.setClassLoader(Configuration.class.getClassLoader());
		conf.set("fs.file.impl", "org.apache.hadoop.fs.LocalFileSystem");
		conf.set("fs.hdfs.impl", "org.apache.hadoop.hdfs.DistributedFileSystem");
		conf.set("hadoop.security.group.mapping", "org.apache.hadoop.security.JniBasedUnixGroupsMappingWithFallback");
		// The file system is chosen from the first entry only, and every later entry is resolved
		// against it.
		fs = FileSystem.get(URI.create(paths[0]), conf);

		addInputPaths(paths);
		// fstatus stays null when nothing qualified, which leaves findex at -1 so no reader opens
		// and hasData returns false.
		if (fstatus != null) {
			findex = 0;
		}
		if (findex >= 0) {
			reader = new SequenceFile.Reader(fs, fstatus[findex].getPath(), conf);
			key = (Writable) ReflectionUtils.newInstance(reader.getKeyClass(), conf);
			value = (Writable) ReflectionUtils.newInstance(reader.getValueClass(), conf);
			fileSize = fstatus[findex].getLen();
            currentFile = fstatus[findex].getPath().toUri().toString();
		}
	}

	public boolean hasData() throws Exception {
		boolean ret = false;
		if (reader != null) {
			try {
				// Taken before next(), so it is the start of the record that is about to be read.
				position = reader.getPosition();
				ret = reader.next(key, value);
			} catch (Exception e) {
				closeFile();
				throw e;
			} finally {
				// A false result means end of file, so the reader is closed here and hasFile can
				// then open the next one.
				if (!ret) {
					closeFile();
				}
			}
		}
		return ret;
	}
	
	public boolean hasFile() throws Exception {
		// For example, with 3 files and findex 2, 2 < 2 fails, so findex becomes -1 and every
		// later call returns false.
		if (findex >= 0 && findex < fstatus.length - 1) {
			findex += 1;
			reader = new SequenceFile.Reader(fs, fstatus[findex].getPath(), conf);
			key = (Writable) ReflectionUtils.newInstance(reader.getKeyClass(), conf);
			value = (Writable) ReflectionUtils.newInstance(reader.getValueClass(), conf);
			fileSize = fstatus[findex].getLen();
            currentFile = fstatus[findex].getPath().toUri().toString();
		} else {
			findex = -1;
		}
		return (findex > -1);
	}

	public Writable getKey() {
		return key;
	}

	public Writable getData() {
		return value;
	}
	
	/**
	 * Also clears key and value, so getKey and getData return null once a file ends.
	 */
	public void closeFile() {
		if (reader != null) {
			IOUtils.closeStream(reader);
			key = null;
			value = null;
			reader = null;
		}
	}
	
	/**
	 * File size in bytes, taken from the listing for the file that is currently open.
	 */
	public long getLength() {
		return fileSize;
	}
	
	public long getPosition() {
		return position;
	}
	
	public String getFilename() {
		return currentFile;
	}
	
	@Override
	protected void finalize() {
		if (reader != null) {
			IOUtils.closeStream(reader);
			reader = null;
		}
	}
	
	/**
	 * Unlike closeFile, this leaves key and value in place.
	 */
	public void dispose() {
		if (reader != null) {
			IOUtils.closeStream(reader);
			reader = null;
		}
	}
	
	private void addInputPaths(String[] paths) throws Exception {   
        ArrayList<FileStatus> fileList = new ArrayList<FileStatus>();        
        Path wd = fs.getWorkingDirectory();             
        for (String  str : paths) {
            // Relative entries resolve against the working directory.
            Path path = new Path(wd, str);
            // globStatus can return null when nothing matches, and such entries are skipped.
            FileStatus[] flist = fs.globStatus(path);
            if (flist != null) {
                for (int i = 0; i < flist.length; i++) {
                    Path p = flist[i].getPath();
                    // handling case where file is actually a directory
                    if (flist[i].isDir()) {
                        // Only one level is listed, so files in nested subdirectories are never
                        // added.
                        FileStatus[] flist2 = fs.listStatus(p);
                        for (int j = 0; j < flist2.length; j++) {
                            Path p2= flist2[j].getPath();
                            if (flist2[j].isDir()) {
                                // skip further subdirectories
                            } else {
                                try {
                                    // sanity check
                                    SequenceFile.Reader reader = new SequenceFile.Reader(fs, p2, conf);
                                    IOUtils.closeStream(reader);
                                    // Added only after its header has been read without an
                                    // exception.
                                    fileList.add(flist2[j]);
                                } catch (Exception e) {
                                	// Skipping depends on the exception message text, or on an end of
                                	// file in the header (an empty file); any other open failure, such
                                	// as a missing file or permission error, is rethrown and aborts the
                                	// whole call.
                                	if (e instanceof EOFException || e.getMessage().toLowerCase().contains("not a sequencefile")) {
                                        // skip 
                                    } else {
                                    	throw e;
                                    }
                                }
                            }          
                        }                        
                    } else {
                        try {
                            // sanity check
                            SequenceFile.Reader reader = new SequenceFile.Reader(fs, p, conf); 
                            IOUtils.closeStream(reader);
                            fileList.add(flist[i]);
                        } catch (Exception e) {
                        	if (e instanceof EOFException || e.getMessage().toLowerCase().contains("not a sequencefile")) {
                                //skip
                            } else {
                                throw e;
                            }
                        }
                    }
                }
            }   
        }
        // If no file qualified, fstatus keeps the null that addPaths set.
        if (fileList.size() > 0) {
            fstatus = new FileStatus[fileList.size()];
            fstatus = fileList.toArray(fstatus);
        }
    }
	
	/**
	 * Prints one URI per line, in the order the files are read.
	 */
	public void printFileList() {
		if (fstatus != null) {
			for (FileStatus it : fstatus) {
				System.out.println(it.getPath().toUri().toString());
			}
		}
	}
}
