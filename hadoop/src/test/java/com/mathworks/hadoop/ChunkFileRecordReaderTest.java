/*
 * Sets up a job the way the driver does for MATLAB stages, then reads back every split through
 * whatever input format the driver chose. For each combination of chunk size and split size, it
 * checks that every line lands whole in exactly one record. records does the configuring and
 * reading, and assertLines compares the records with the original text. The last case checks the
 * error raised when a line does not fit in one chunk.
 */
package com.mathworks.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hadoop.util.ReflectionUtils;
import org.junit.Test;

/** The input format of every compiled mapper, as the driver sets it up for a job. */
public class ChunkFileRecordReaderTest extends DriverTestBase {

    /** The values of every record of every split, with the chunk size (KB) and split size given. */
    static List<String> records(File input, int chunkKB, long splitSize) throws Exception {
        Configuration conf = new Configuration();
        // mw.chunksize is given in KB, while SPLIT_MAXSIZE caps a split in bytes. Small split
        // sizes cut the same file into many splits.
        conf.setInt("mw.chunksize", chunkKB);
        conf.setLong(FileInputFormat.SPLIT_MAXSIZE, splitSize);
        Job job = Job.getInstance(conf);
        FileInputFormat.addInputPath(job, new Path(input.toURI()));
        // The input format class is taken from the job after this call rather than named here, so
        // the test follows whichever format the driver installs for MATLAB stages.
        new MWMapReduceDriver().setMapReduceProperties(job, MWMapReduceDriver.MapReduceType.MATLAB,
                MWMapReduceDriver.MapReduceType.MATLAB);
        InputFormat<?, ?> format = ReflectionUtils.newInstance(job.getInputFormatClass(), job.getConfiguration());
        List<String> records = new ArrayList<>();
        for (InputSplit split : format.getSplits(job)) {
            RecordReader<?, ?> reader = format.createRecordReader(split,
                    new TaskAttemptContextImpl(job.getConfiguration(), new TaskAttemptID()));
            while (reader.nextKeyValue()) {
                // Each key is the file name, an underscore and a trailing number. Stripping the
                // digits leaves "<name>_", which is compared against the expected prefix.
                assertEquals(input.getName() + "_", reader.getCurrentKey().toString().replaceAll("[0-9]+$", ""));
                records.add(reader.getCurrentValue().toString());
            }
        }
        return records;
    }

    /** Whole lines, each in exactly one record, in the order of the file. */
    static void assertLines(String text, List<String> records) {
        for (String record : records) {
            // A record that does not end in a newline would mean a line was cut at a split
            // boundary.
            assertEquals(record, '\n', record.charAt(record.length() - 1));
        }
        // Joining all records and splitting on newlines must give back the file's lines in order.
        // This catches lines that were dropped, duplicated or reordered across splits.
        assertEquals(Arrays.asList(text.split("\n")), Arrays.asList(String.join("", records).split("\n")));
    }

    @Test
    public void everyLineLandsInExactlyOneRecord() throws Exception {
        StringBuilder nineByteLines = new StringBuilder();
        for (int i = 0; i < 500; i++) {
            // With "\n" as the line separator, each line is eight digits plus a newline, 9 bytes,
            // so the file is 4500 bytes. That total is one of the split sizes below.
            nineByteLines.append(String.format("%08d%n", i));
        }
        StringBuilder mixed = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            // Line lengths vary with i % 37, so split and chunk boundaries fall at many different
            // offsets inside lines.
            mixed.append("line ").append(i).append(" ").append("x".repeat(i % 37)).append('\n');
        }
        for (String text : new String[] {nineByteLines.toString(), mixed.toString()}) {
            File input = file(text);
            for (int chunkKB : new int[] {1, 2, 64}) {
                // The split sizes fall below, exactly at and above the 2048-byte chunk, then at
                // the file size of 4500 bytes, and finally well past it.
                for (long split : new long[] {500, 2000, 2048, 4500, 100000}) {
                    assertLines(text, records(input, chunkKB, split));
                }
            }
        }
        // A line longer than a split: the split inside it has no line of its own.
        String longLine = "head\n" + "y".repeat(5000) + "\ntail\n";
        for (long split : new long[] {1000, 2000, 3000}) {
            // An 8 KB chunk holds the 5000-byte line. Splits of 1000 to 3000 bytes start inside
            // that line, so some splits yield no line of their own.
            assertLines(longLine, records(file(longLine), 8, split));
        }
    }

    @Test
    public void lineLongerThanTheChunkFails() throws Exception {
        try {
            // A 3000-byte line cannot fit in a 1 KB chunk. The 100000-byte split keeps the whole
            // file in one split, so only the chunk size causes the failure.
            records(file("a\n" + "z".repeat(3000) + "\n"), 1, 100000);
            fail("a line longer than the chunk size cannot be read");
        } catch (IOException e) {
            assertEquals("Could not find delimiter in the chunk. Recheck delimiter, or the chunk size", e.getMessage());
        }
    }
}
