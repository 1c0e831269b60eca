package com.mathworks.hadoop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * Input format that hands out newline-terminated chunks of a file split,
 * each at most chunkSize bytes long.
 */
public class ChunkFileRecordReader extends FileInputFormat<Text, Text> {

	/**
	 * Static and shared by every instance in the JVM; 0 means unset and is replaced by the default
	 * on the first createRecordReader call.
	 */
	public static int chunkSize = 0;	// thread duplication of chunkSize is ok
	/**
	 * 8 MB, and a chunk is built as a single byte array and Text value, so it must stay well below
	 * int and String size limits.
	 */
	private static final int DEFAULT_CHUNK_SIZE = 8388608; // 8 MB
										// make sure the key/value can fit into Java limitation of String size.
	private byte[] m_delimBytes = null;	
	private int find_sub_array(final byte[] searchArr,final byte[] byteSequenceToFind)	{		
		int posFound = -1;
		int currSearchIdx;
		// Tries each start position in order and returns the first index where the whole sequence
		// matches, or -1; an empty sequence matches at 0. Example: searching {'a','\n','b'} for
		// {'\n'} returns 1.
		for (int searchArrIdx=0; searchArrIdx <= searchArr.length-byteSequenceToFind.length; searchArrIdx = currSearchIdx + 1) {			
			currSearchIdx = searchArrIdx;
			int toFindArrIdx = 0;
			// searchArrIdx is advanced inside the test, so the loop header restarts from
			// currSearchIdx + 1 rather than from where the inner match stopped.
			while ((toFindArrIdx < byteSequenceToFind.length) && (searchArr[searchArrIdx++] == byteSequenceToFind[toFindArrIdx])) {
				toFindArrIdx +=1;	
    	    }
    	   if(toFindArrIdx == byteSequenceToFind.length) { 
    	       posFound = currSearchIdx;
    	       break;
    	   }    	   
		}
		return posFound;
	}	
	
	private int reverse_find_sub_array(final byte[] searchArr,final byte[] byteSequenceToFind)	{
        // we could actually find a shortcut to reverse search array by construction
		// however, decided to put following code for readability
		int posFound = -1;
		int currSearchIdx;
		// Scans from the end and returns the index where the last byte of the match sits, not its
		// first byte; for a one-byte delimiter these coincide, which nextKeyValue relies on when
		// it adds 1.
		for (int searchArrIdx=searchArr.length-1; searchArrIdx >= byteSequenceToFind.length - 1; searchArrIdx = currSearchIdx - 1) {			
			currSearchIdx = searchArrIdx;
			int toFindArrIdx = byteSequenceToFind.length-1;			
			while ((toFindArrIdx >= 0) && (searchArr[searchArrIdx--] == byteSequenceToFind[toFindArrIdx])) {
				toFindArrIdx -=1;				
    	    } 
    	   if( toFindArrIdx == -1) { 
    	       posFound = currSearchIdx;
    	       break;
    	   }    	   
		}
		return posFound;
	}
	
	@Override
    public RecordReader<Text, Text> createRecordReader(InputSplit fileSplit, TaskAttemptContext taskContext)
            throws IOException, InterruptedException {

		// initialize chunkSize
		if (chunkSize == 0) { // when chunkSize has not been defined, use default value
			chunkSize = DEFAULT_CHUNK_SIZE;
		}
		// The delimiter is fixed to a single newline byte; the offset arithmetic below adds
		// m_delimBytes.length, and the reverse search assumes length 1.
		m_delimBytes = new byte[1];
		m_delimBytes[0] = 10; // ASCII \n delimiter

		// Create a record reader for this split
		ChunkedReader reader = new ChunkedReader();
		reader.initialize(fileSplit, taskContext);
		return reader;
        
    }

	
	/**
	 * Reads one split as one or more newline-ending records. A split that does not start at 0
	 * skips its partial first line, and the last chunk reads past the split end up to the next
	 * newline, so every line lands in exactly one split.
	 */
	class ChunkedReader extends RecordReader<Text, Text> {

		private FileSystem m_fileSys = null;
		private Path m_filePath = null;
		private long m_nOrigStartOffset=0, m_nKeyOffset=0, m_nStartOffset=0, m_nEndOffset=0, m_nTotalFileSize=0;				
		private boolean m_bInitialized = false, m_bProcessed = false;
		private Text m_textKey = new Text(), m_textValue = new Text();
		private final int FirstDelimiterBuffSize = 2048; 
		
		public void close() throws IOException {
		}

		@Override
		public Text getCurrentKey() throws IOException, InterruptedException {
			return m_textKey;
		}

		@Override
		public Text getCurrentValue() throws IOException, InterruptedException {
			return m_textValue;
		}

		public float getProgress() throws IOException, InterruptedException {
			// Fraction of the split consumed so far; divides by zero (NaN or infinity) when the
			// first newline falls at or past the split end.
			return (float)(m_nStartOffset - m_nOrigStartOffset) / (float)(m_nEndOffset - m_nOrigStartOffset);
		}

		public void initialize(InputSplit fileSplit, TaskAttemptContext taskContext) throws IOException, InterruptedException {
			if (!m_bInitialized) {
				FileSplit l_fileSplit = (FileSplit)fileSplit;
				// Retrieve file system, file path and split boundaries
				m_filePath = l_fileSplit.getPath();
				m_fileSys = m_filePath.getFileSystem(taskContext.getConfiguration());
				m_nStartOffset = l_fileSplit.getStart();
				m_nEndOffset = m_nStartOffset + l_fileSplit.getLength();		
				m_nTotalFileSize = m_fileSys.getFileStatus(m_filePath).getLen();
				// Splits other than the first begin mid-line; the bytes up to and including the
				// first newline belong to the previous split's reader.
				if (m_nStartOffset != 0) {				
					FSDataInputStream inStream = null;
					try {
				        inStream = m_fileSys.open(m_filePath);
				        inStream.seek(m_nStartOffset);
				        byte[] buffer = new byte[FirstDelimiterBuffSize];
				        int posFound = -1;
				        while(true) {
				        	// The window ends at the end of the file; an empty one means no newline
				        	// is left, and the start moves to the end of the file.
				        	int n = (int)Math.min(FirstDelimiterBuffSize, m_nTotalFileSize - m_nStartOffset);
				        	inStream.readFully(buffer, 0, n);	
				        	posFound = find_sub_array(Arrays.copyOf(buffer, n), m_delimBytes);
							if( posFound != -1 || n == 0 ) { 	
								// Example: start 1000, newline at buffer index 15 gives a new
								// start of 1016, the byte after the newline.
								m_nStartOffset += posFound + m_delimBytes.length;					
								break;					
							} else {
								m_nStartOffset += n; // If not found, read the next chunk
							}	    
				        }  
				    } finally {
				        IOUtils.closeStream(inStream);
				    }			    
					// No line starts in this split when its first newline lies past its end (the
					// previous split's record holds that line) or ends the file.
					m_bProcessed = m_nStartOffset > m_nEndOffset || m_nStartOffset == m_nTotalFileSize;
				}
				m_nOrigStartOffset = m_nStartOffset;
				m_bInitialized = true;
			}
						
		}

		public boolean nextKeyValue() throws IOException, InterruptedException {
			if (!m_bProcessed) {				
				m_nKeyOffset = m_nStartOffset;
				FSDataInputStream inStream = null;
				
				try {
			        inStream = m_fileSys.open(m_filePath);
			        inStream.seek(m_nStartOffset);
					// The remaining split fits in one chunk, so this call emits everything to the
					// split end plus the rest of the straddling line.
					boolean bLastChunkForSplit = (m_nEndOffset - m_nStartOffset) <= chunkSize;
					// Only the split that ends at end of file can stop exactly at its end without
					// searching for a newline.
					boolean bLastChunkInFile = m_nEndOffset == m_nTotalFileSize;
			        // Key is the file name plus the byte offset where this chunk starts, for
			        // example "data.txt_1016".
			        m_textKey.set(m_filePath.getName() + "_" + m_nKeyOffset);
										
					if (bLastChunkForSplit) {
						byte[] buffer = new byte[(int)(m_nEndOffset - m_nStartOffset)];
				        inStream.readFully(buffer, 0, buffer.length);						
				        if (!bLastChunkInFile) {
				        	ByteArrayOutputStream byteBuffer=new ByteArrayOutputStream(buffer.length);
				        	byteBuffer.write(buffer, 0, buffer.length);
				        	buffer = new byte[FirstDelimiterBuffSize];
				        	while (true) {
					        	// find delimiter starting from where current read left off, up to the end of the file
					        	int n = (int)Math.min(FirstDelimiterBuffSize, m_nTotalFileSize - inStream.getPos());
					        	inStream.readFully(buffer, 0, n);
								int posFound = find_sub_array(Arrays.copyOf(buffer, n), m_delimBytes);			
								if( posFound != -1 || n == 0 ) {					
									// Keeps the bytes through the newline, matching where the next
									// split's reader begins after skipping its first partial line.
									byteBuffer.write(buffer, 0, posFound + m_delimBytes.length);
									byte[] bytesToSet = byteBuffer.toByteArray(); // toByteArray returns a copy of the written data
									m_textValue.set(bytesToSet, 0, bytesToSet.length);
					        		//break out of while loop
									break;					
								}
								byteBuffer.write(buffer, 0, n);
							}//end of while					        							        
				        } else {
				        	m_textValue.set(buffer, 0, buffer.length);
				        }				        
				        // After this m_bProcessed stops further records, so a split produces one
				        // record in this branch.
				        m_nStartOffset = m_nEndOffset; // key offset for next chunk (this reader should not be asked for next chunk but anyway
				        m_bProcessed = true;
				    } else {
				    	// Read first max allowed bytes
				        byte[] buffer = new byte[chunkSize];
				        inStream.readFully(buffer, 0, buffer.length);
				        // get last delimiter and cut from there to returning block will fit in a buff
						int posFound = reverse_find_sub_array(buffer, m_delimBytes);
						if (posFound == -1) {
				        	 // A single line longer than chunkSize cannot be split into a chunk,
				        	 // so the read fails instead of cutting a line.
				        	 throw new IOException("Could not find delimiter in the chunk. Recheck delimiter, or the chunk size");    
				        }
						// Next chunk starts right after the newline; m_bProcessed stays false so
						// later calls keep reading until the final chunk.
						m_nStartOffset += (posFound+1);
						m_textValue.set(buffer, 0, posFound+1); // up to and including the last delimiter
					}					
				} finally {
			        IOUtils.closeStream(inStream);
			    }			    
				return true;
			}
			return false;
		}
		
	}

}
