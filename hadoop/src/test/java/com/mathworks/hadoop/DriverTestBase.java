/*
 * Helpers shared by the driver tests: building CTF archives from settings lines, writing input
 * files, naming fresh output folders, running the driver through ToolRunner, reading text part
 * files, capturing console output, and building a map context for running a map stage without a
 * job. Everything is created under the tmp rule's folder, which JUnit makes anew for each test.
 */
package com.mathworks.hadoop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.StatusReporter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.map.WrappedMapper;
import org.apache.hadoop.mapreduce.task.MapContextImpl;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Runs MWMapReduceDriver as `hadoop jar` does (ToolRunner, local job runner) on files in a temporary folder. */
public abstract class DriverTestBase {
    /**
     * The relative path resolves against the working directory, so the tests expect to run from
     * the hadoop module folder.
     */
    static final File AIRLINE = new File("../example/airline");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A CTF archive holding these settings lines as .META/MWHadoopSettings.txt. */
    File ctf(String... settings) throws IOException {
        // createTempFile gives each archive a unique name, so one test can build several.
        File ctf = File.createTempFile("job", ".ctf", tmp.getRoot());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ctf))) {
            // The archive's only entry holds the settings.
            zip.putNextEntry(new ZipEntry(".META/MWHadoopSettings.txt"));
            // The lines are joined with "\n" and no trailing newline is added.
            zip.write(String.join("\n", settings).getBytes(StandardCharsets.UTF_8));
        }
        return ctf;
    }

    /** The settings of the example airline.ctf, with more lines after them. */
    File airlineCtf(String... more) throws IOException {
        // The example's settings come first and the extra lines are appended after them.
        List<String> settings = new ArrayList<>(Files.readAllLines(new File(AIRLINE, "MWHadoopSettings.txt").toPath()));
        settings.addAll(Arrays.asList(more));
        return ctf(settings.toArray(new String[0]));
    }

    File file(String text) throws IOException {
        File file = File.createTempFile("input", ".txt", tmp.getRoot());
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Counts the output folders handed out by out(). JUnit builds a new instance for each test, so
     * the count restarts per test.
     */
    private int outputs;

    /** A path for a job's output folder, not yet there. */
    String out() {
        // Pre-increment gives out1, out2 and so on. The folder is not created because a job's
        // output folder must not exist beforehand.
        return new File(tmp.getRoot(), "out" + ++outputs).getPath();
    }

    static int run(String... args) throws Exception {
        // ToolRunner applies generic options such as "-D" and "-files" to the Configuration before
        // the driver sees the remaining arguments.
        return ToolRunner.run(new Configuration(), new MWMapReduceDriver(), args);
    }

    /** The lines of a job's text output, in the order of its part files. */
    static List<String> lines(String out) throws IOException {
        List<String> lines = new ArrayList<>();
        // Only part- files are read, which skips markers such as _SUCCESS. Sorting the names
        // orders part-00000 before part-00001. If the folder does not exist, list returns null.
        String[] parts = new File(out).list((dir, name) -> name.startsWith("part-"));
        Arrays.sort(parts);
        for (String part : parts) {
            lines.addAll(Files.readAllLines(new File(out, part).toPath()));
        }
        return lines;
    }

    /** What the call printed to System.out and System.err, and its result after a tab. */
    static String printed(Callable<Object> call) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out, err = System.err;
        // Autoflush makes sure each println reaches the buffer immediately.
        PrintStream capture = new PrintStream(bytes, true);
        System.setOut(capture);
        System.setErr(capture);
        Object result;
        try {
            result = call.call();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // The result follows a tab so callers can check, for example, endsWith("\t-1").
        return bytes.toString() + "\t" + result;
    }

    /** A map task's context over one file read by ChunkFileRecordReader, as Hadoop hands it to a mapper. */
    static Mapper<Object, Object, Object, Object>.Context mapContext(Configuration conf, File input, Counters counters)
            throws Exception {
        TaskAttemptContext task = new TaskAttemptContextImpl(conf, new TaskAttemptID());
        // One split covers the whole file, with no host locations.
        FileSplit split = new FileSplit(new Path(input.toURI()), 0, input.length(), null);
        // Counter lookups go to the caller's Counters, so a test can read counters such as
        // FAILED_CALLS after the run. Status and progress are ignored.
        StatusReporter reporter = new StatusReporter() {
            public Counter getCounter(Enum<?> name) { return counters.findCounter(name); }
            public Counter getCounter(String group, String name) { return counters.findCounter(group, name); }
            public void progress() { }
            public float getProgress() { return 0; }
            public void setStatus(String status) { }
        };
        // The map output is discarded, since these contexts are only used to observe failures and
        // counters.
        RecordWriter<Object, Object> writer = new RecordWriter<Object, Object>() {
            public void write(Object key, Object value) { }
            public void close(TaskAttemptContext context) { }
        };
        @SuppressWarnings({"unchecked", "rawtypes"})
        MapContextImpl<Object, Object, Object, Object> impl = new MapContextImpl(conf, new TaskAttemptID(),
                new ChunkFileRecordReader().createRecordReader(split, task), writer, null, reporter, split);
        // WrappedMapper turns the MapContextImpl into the Mapper.Context that a mapper's run
        // method takes.
        return new WrappedMapper<Object, Object, Object, Object>().getMapContext(impl);
    }
}
