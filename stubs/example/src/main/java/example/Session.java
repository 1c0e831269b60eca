/*
 * Stand-in for the MATLAB session's part: calls the classes that the session calls.
 *   debug <settingfile> <input[,input...]> <output>  the debug run (mdebug) through MatlabDebug
 *   read <paths>     key and value class names and records of sequence files, folders or globs
 *   arrays <file>    writes a few MATLAB arrays as WritableMLArrayRef values into a sequence file
 */
package example;

import com.mathworks.hadoop.MWSequenceFileHeader;
import com.mathworks.hadoop.MWSequenceFileReader;
import com.mathworks.hadoop.MatlabDebug;
import com.mathworks.hadoop.WritableMLArrayRef;
import com.mathworks.jmi.types.MLArrayRef;

import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

public class Session {
    public static void main(String[] args) throws Exception {
        if (args.length == 4 && args[0].equals("debug")) {
            new MatlabDebug().startDebug(args[1], args[2], args[3]);
        } else if (args.length == 2 && args[0].equals("read")) {
            read(args[1]);
        } else if (args.length == 2 && args[0].equals("arrays")) {
            arrays(args[1]);
        } else {
            System.err.println("Usage: Session debug <settingfile> <input> <output> | read <paths> | arrays <file>");
            System.exit(2);
        }
    }

    private static void read(String paths) throws Exception {
        MWSequenceFileReader reader = new MWSequenceFileReader();
        MWSequenceFileHeader header = new MWSequenceFileHeader();
        reader.addPaths(paths);
        while (reader.getFilename() != null) {
            header.openFile(reader.getFilename());
            System.out.println(reader.getFilename() + ": " + header.getKeyClassName() + ", " + header.getValueClassName());
            header.closeFile();
            while (reader.hasData()) {
                System.out.println(show(reader.getKey()) + "\t" + show(reader.getData()));
            }
            if (!reader.hasFile()) {
                break;
            }
        }
        reader.dispose();
    }

    private static String show(Writable value) {
        if (value instanceof WritableMLArrayRef) {
            return ((WritableMLArrayRef) value).getMLRef().toString();
        }
        return value instanceof BytesWritable
                ? new String(((BytesWritable) value).copyBytes(), StandardCharsets.UTF_8) : value.toString();
    }

    private static void arrays(String file) throws Exception {
        MLArrayRef number = new MLArrayRef("double", new int[] {2, 2}, new double[] {1, 2, 3, 4});
        MLArrayRef word = new MLArrayRef("char", new int[] {1, 5}, "hello".toCharArray());
        MLArrayRef[] arrays = {
            number,
            word,
            new MLArrayRef("int32", new int[] {1, 3}, new int[] {-7, 0, 7}),
            new MLArrayRef("cell", new int[] {1, 2}, new MLArrayRef[] {number, word}),
            new MLArrayRef(new String[] {"count", "name"}, new int[] {1, 1}, new MLArrayRef[] {number, word}),
        };
        try (SequenceFile.Writer writer = SequenceFile.createWriter(new Configuration(),
                SequenceFile.Writer.file(new Path(file)), SequenceFile.Writer.keyClass(Text.class),
                SequenceFile.Writer.valueClass(WritableMLArrayRef.class))) {
            for (int i = 0; i < arrays.length; i++) {
                writer.append(new Text("array" + (i + 1)), new WritableMLArrayRef(arrays[i]));
            }
        }
        System.out.println("Wrote " + arrays.length + " arrays to " + file);
    }
}
