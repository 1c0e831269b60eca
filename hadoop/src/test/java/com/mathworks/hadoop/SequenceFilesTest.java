/*
 * Writes sequence files with Hadoop's own writer and reads them back through MWSequenceFileReader
 * and MWSequenceFileHeader, as the session does. Covers reading across several files, folders and
 * globs, along with the reported file name, length and position. MATLAB arrays of many types are
 * round-tripped through WritableMLArrayRef and Java arrays through MWArrayWritable. Unsupported
 * types and malformed bytes must be refused with the given messages.
 */
package com.mathworks.hadoop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mathworks.jmi.types.MLArrayRef;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.junit.Test;

/** Sequence files and MATLAB arrays as the session reads and writes them. */
public class SequenceFilesTest extends DriverTestBase {

    /**
     * Keys are the file name plus the value's index, such as "a.seq0" and "a.seq1". mkdirs lets
     * the file go into a subfolder that does not exist yet.
     */
    File sequenceFile(File dir, String name, Class<? extends Writable> valueClass, Writable... values) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (SequenceFile.Writer writer = SequenceFile.createWriter(new Configuration(),
                SequenceFile.Writer.file(new Path(file.getPath())), SequenceFile.Writer.keyClass(Text.class),
                SequenceFile.Writer.valueClass(valueClass))) {
            for (int i = 0; i < values.length; i++) {
                writer.append(new Text(name + i), values[i]);
            }
        }
        return file;
    }

    @Test
    public void readerOverFilesFoldersAndGlobs() throws Exception {
        File a = sequenceFile(tmp.getRoot(), "a.seq", IntWritable.class, new IntWritable(1), new IntWritable(2));
        File folder = new File(tmp.getRoot(), "folder");
        File b = sequenceFile(folder, "b.seq", IntWritable.class, new IntWritable(3));
        File c = sequenceFile(tmp.getRoot(), "c.seq", IntWritable.class, new IntWritable(4));
        // A file in the folder that is not a sequence file. The expected records show it
        // contributes nothing.
        java.nio.file.Files.write(new File(folder, "notes.txt").toPath(), "not a sequence file".getBytes());

        MWSequenceFileReader reader = new MWSequenceFileReader();
        // Comma-separated paths are read in the order given, with the folder's files last, so
        // c.seq comes before b.seq.
        reader.addPaths(a.getPath() + "," + c.getPath() + "," + folder.getPath());
        List<String> records = new ArrayList<>();
        List<Long> positions = new ArrayList<>();
        do {
            while (reader.hasData()) {
                // getLength is compared with the file's size in bytes.
                records.add(new File(reader.getFilename()).getName() + ":" + reader.getKey() + "=" + reader.getData()
                        + ":" + reader.getLength());
                positions.add(reader.getPosition());
            }
        } while (reader.hasFile());
        assertEquals(Arrays.asList("a.seq:a.seq0=1:" + a.length(), "a.seq:a.seq1=2:" + a.length(),
                "c.seq:c.seq0=4:" + c.length(), "b.seq:b.seq0=3:" + b.length()), records);
        try (SequenceFile.Reader plain = new SequenceFile.Reader(new Configuration(),
                SequenceFile.Reader.file(new Path(a.getPath())))) {
            // first is the offset just after the header. Each reported position is where the
            // returned record starts: a.seq0 at first, a.seq1 just past it, and the single records
            // of c.seq and b.seq at first, because their headers have the same length.
            long first = plain.getPosition();
            plain.next(new Text(), new IntWritable());
            assertEquals(Arrays.asList(first, plain.getPosition(), first, first), positions);
        }
        // Once every file is drained, hasFile reports no more files.
        assertFalse(reader.hasFile());

        // Paths can be added again after draining. The glob matches only folder/b.seq.
        reader.addPaths(tmp.getRoot().getPath() + "/*/*.seq");
        assertTrue(reader.hasData());
        assertEquals("b.seq0", reader.getKey().toString());
    }

    @Test
    public void headerClassNames() throws Exception {
        File a = sequenceFile(tmp.getRoot(), "a.seq", IntWritable.class, new IntWritable(1));
        MWSequenceFileHeader header = new MWSequenceFileHeader();
        header.openFile(a.getPath());
        assertEquals(Text.class.getName(), header.getKeyClassName());
        assertEquals(IntWritable.class.getName(), header.getValueClassName());
        header.closeFile();
    }

    @Test
    public void matlabArraysThroughASequenceFile() throws Exception {
        MLArrayRef matrix = new MLArrayRef("double", new int[] {2, 3}, new double[] {1, 2, 3, 4.5, -5, 6});
        MLArrayRef word = new MLArrayRef("char", new int[] {1, 4}, "word".toCharArray());
        // The list covers every numeric class, char, an empty 0x0 array, a three-dimensional
        // array, a cell nesting two arrays, and a 1x2 struct with fields m and w, which holds four
        // values.
        MLArrayRef[] arrays = {
            matrix, word,
            new MLArrayRef("single", new int[] {1, 2}, new float[] {1.5f, -2}),
            new MLArrayRef("uint8", new int[] {1, 3}, new byte[] {0, 1, (byte) 255}),
            new MLArrayRef("int16", new int[] {1, 1}, new short[] {-3}),
            new MLArrayRef("uint32", new int[] {0, 0}, new int[0]),
            new MLArrayRef("int64", new int[] {1, 2, 1}, new long[] {Long.MIN_VALUE, 7}),
            new MLArrayRef("cell", new int[] {1, 2}, new MLArrayRef[] {matrix, word}),
            new MLArrayRef(new String[] {"m", "w"}, new int[] {1, 2}, new MLArrayRef[] {matrix, word, word, matrix}),
        };
        Writable[] values = new Writable[arrays.length];
        for (int i = 0; i < arrays.length; i++) {
            values[i] = new WritableMLArrayRef(arrays[i]);
        }
        File file = sequenceFile(tmp.getRoot(), "arrays.seq", WritableMLArrayRef.class, values);

        MWSequenceFileReader reader = new MWSequenceFileReader();
        reader.addPaths(file.getPath());
        for (MLArrayRef array : arrays) {
            assertTrue(reader.hasData());
            // Records come back in the order they were written, and each one must equal its
            // original array.
            assertEquals(array, ((WritableMLArrayRef) reader.getData()).getMLRef());
        }
        assertFalse(reader.hasData());

        MLArrayRef cell = new MLArrayRef("cell", new int[] {1, 1}, new MLArrayRef[] {word});
        // toByteArrayFromCell of a one-element cell gives the same bytes as its content alone.
        // toByteArray of the cell itself round-trips as a cell.
        assertArrayEquals(WritableMLArrayRef.toByteArray(word), WritableMLArrayRef.toByteArrayFromCell(cell));
        assertEquals(cell, WritableMLArrayRef.fromByteArray(WritableMLArrayRef.toByteArray(cell)));
    }

    @Test
    public void refusedTypesAndBadBytes() throws Exception {
        MLArrayRef logical = new MLArrayRef("logical", new int[] {1, 1}, new boolean[] {true});
        // IsWritable reports the refusal up front, and write then fails with the fixed message.
        assertFalse(WritableMLArrayRef.IsWritable(logical));
        try {
            new WritableMLArrayRef(logical).write(new DataOutputStream(new ByteArrayOutputStream()));
            fail("a logical array must be refused");
        } catch (IOException e) {
            assertEquals("We have chosen to not allow serializing this type.", e.getMessage());
        }
        try {
            // The four bytes read as a big-endian int give -2, which is refused as a serialized
            // length.
            new WritableMLArrayRef().readFields(new DataInputStream(new ByteArrayInputStream(new byte[] {-1, -1, -1, -2})));
            fail("a negative length must be refused");
        } catch (IOException e) {
            assertEquals("Invalid serialized length: -2", e.getMessage());
        }
    }

    static MWArrayWritable read(byte[] bytes) throws IOException {
        MWArrayWritable read = new MWArrayWritable();
        read.readFields(new DataInputStream(new ByteArrayInputStream(bytes)));
        return read;
    }

    /**
     * The array is written with write and read back with readFields, the same two calls Hadoop
     * makes.
     */
    static MWArrayWritable roundTrip(Object array) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new MWArrayWritable(array).write(new DataOutputStream(bytes));
        return read(bytes.toByteArray());
    }

    @Test
    public void javaArraysAsWritables() throws Exception {
        assertArrayEquals(new String[] {"a", "bc"}, (String[]) roundTrip(new String[] {"a", "bc"}).get());
        assertArrayEquals(new long[] {1, -2}, (long[]) roundTrip(new long[] {1, -2}).get());
        // toString joins the elements with commas and no spaces.
        assertEquals("[x,y]", new MWArrayWritable(new String[] {"x", "y"}).toString());
        try {
            // The leading bytes carry type code 42, which the reader refuses. The message starts
            // with that code.
            read(new byte[] {0, 42, 0, 0, 0, 0});
            fail("an unknown type code must be refused");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("encoded array component type 42"));
        }
    }
}
