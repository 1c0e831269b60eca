/*
 * Covers driver runs that use Hadoop's default stages, user Java classes named in the CTF for
 * every stage, and sequence-file input. Also checks how CTF settings combine with "-D" options,
 * how the MCR root becomes library-path settings, and which configurations the driver refuses. Job
 * runs go through run from DriverTestBase. printed captures the console output and the result code
 * when the messages matter.
 */
package com.mathworks.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.junit.Test;

/** Hadoop's default and user Java stages, settings, and the driver's refusals. */
public class DriverRulesTest extends DriverTestBase {
    /**
     * An MCR root setting passed to every job here.
     */
    static final String MCR = "mw.mcrroot=/opt/mcr";

    @Test
    public void hadoopDefaultStages() throws Exception {
        String out = out();
        assertEquals(0, run(ctf(MCR).getPath(), file("x\nyz\n").getPath(), out));
        // The default identity stages keep TextInputFormat's byte offsets as keys: "x" starts at 0
        // and "yz" at 2.
        assertEquals(Arrays.asList("0\tx", "2\tyz"), lines(out));
    }

    @Test
    public void userJavaClassesForEveryStage() throws Exception {
        String out = out();
        String lib = "org.apache.hadoop.mapreduce.lib.";
        // KeyValueTextInputFormat takes k1..k3 as keys, TokenCounterMapper emits each value token
        // with 1, and IntSumReducer sums them to a=1, b=2, c=3. The "-r" option makes
        // KeyFieldBasedComparator sort keys in reverse, which gives c, b, a.
        assertEquals(0, run("-D", "mapreduce.partition.keycomparator.options=-r", ctf(MCR,
                "mw.inputformat=" + lib + "input.KeyValueTextInputFormat",
                "mw.mapper=" + lib + "map.TokenCounterMapper",
                "mw.combiner=" + lib + "reduce.IntSumReducer",
                "mw.reducer=" + lib + "reduce.IntSumReducer",
                "mw.partitioner=" + lib + "partition.HashPartitioner",
                "mw.sortcomparator=" + lib + "partition.KeyFieldBasedComparator",
                "mw.groupingcomparator=" + lib + "partition.KeyFieldBasedComparator",
                "mw.mapoutputvalue=org.apache.hadoop.io.IntWritable",
                "mw.outputvalue=org.apache.hadoop.io.IntWritable",
                "mw.outputformat=" + lib + "output.SequenceFileOutputFormat").getPath(),
                file("k1\ta b c\nk2\tb c\nk3\tc\n").getPath(), out));
        MWSequenceFileReader reader = new MWSequenceFileReader();
        reader.addPaths(out);
        StringBuilder records = new StringBuilder();
        while (reader.hasData()) {
            records.append(reader.getKey()).append('=').append(reader.getData()).append(' ');
        }
        assertEquals("c=3 b=2 a=1 ", records.toString());
    }

    @Test
    public void sequenceFileInput() throws Exception {
        Path input = new Path(tmp.getRoot().getPath(), "input.seq");
        try (SequenceFile.Writer writer = SequenceFile.createWriter(new Configuration(), SequenceFile.Writer.file(input),
                SequenceFile.Writer.keyClass(Text.class), SequenceFile.Writer.valueClass(IntWritable.class))) {
            // Records are written b then a, so the sorted output a, b shows the job's key sort.
            writer.append(new Text("b"), new IntWritable(2));
            writer.append(new Text("a"), new IntWritable(1));
        }
        String out = out();
        // mw.ds.in.type=binary reads the input as a sequence file. The map output classes match
        // the file's Text keys and IntWritable values, so the default stages pass records through.
        assertEquals(0, run("-D", "mw.ds.in.type=binary", ctf(MCR, "mw.mapoutputkey=org.apache.hadoop.io.Text",
                "mw.mapoutputvalue=org.apache.hadoop.io.IntWritable").getPath(), input.toString(), out));
        assertEquals(Arrays.asList("a\t1", "b\t2"), lines(out));
    }

    @Test
    public void settingsFromTheCtfWithCommentsAndOptionsWinning() throws Exception {
        String out = out();
        // The "#" line is a comment and must not become a setting. mw.mcrroot is also given by an
        // option below, to show which of the two wins.
        File ctf = ctf("# a comment=line", "mw.mcrroot=/from/ctf", "mw.mapper=built in", "mw.reducer=built in",
                "mw.map.builtin.exp=r1 = (key1 = var1.toString()) == null ? 0 : 1",
                "mw.reduce.builtin.exp1=r1 = 7");
        String printed = printed(() -> run("-D", "jdebug=1", "-D", "mw.mcrroot=/from/option",
                ctf.getPath(), file("a\n").getPath(), out));
        // printed appends the result after a tab, so "\t0" means the run succeeded.
        assertTrue(printed, printed.endsWith("\t0"));
        // The library path is built from the option's root, so the "-D" value overrides the CTF's.
        assertTrue(printed, printed.contains("LD_LIBRARY_PATH=/from/option/runtime/glnxa64:/from/option/bin/glnxa64"));
        // The jdebug printout lists the settings as read from the CTF, which does not include the
        // comment line.
        assertTrue(printed, printed.contains("\nmw.reduce.builtin.exp1=r1 = 7\n"));
        assertFalse(printed, printed.contains("\n# a comment="));
        // The reduce expression sets r1 to 7 whatever the count is.
        assertEquals(Arrays.asList("a\t7"), lines(out));
    }

    @Test
    public void libraryPathForTheMcrRoot() {
        String tmpdir = System.getProperty("java.io.tmpdir");
        String libs = "/mcr/runtime/glnxa64:/mcr/bin/glnxa64";
        // The first case starts with neither property, and both are created with MCR_CACHE_ROOT
        // set to the temp directory. The second case puts the MCR libraries in front of the
        // existing LD_LIBRARY_PATH and java.library.path. The third keeps an existing
        // MCR_CACHE_ROOT and appends LD_LIBRARY_PATH to the end.
        String[][] cases = {
            // mapred.child.env before, after; mapred.child.java.opts before, after
            {null, "MCR_CACHE_ROOT=" + tmpdir + ",LD_LIBRARY_PATH=" + libs, null, "-Djava.library.path=" + libs},
            {"LD_LIBRARY_PATH=/x", "LD_LIBRARY_PATH=" + libs + ":/x,MCR_CACHE_ROOT=" + tmpdir,
                "-Xmx1g -Djava.library.path=/y", "-Xmx1g -Djava.library.path=" + libs + ":/y"},
            {"MCR_CACHE_ROOT=/c,A=1", "MCR_CACHE_ROOT=/c,A=1,LD_LIBRARY_PATH=" + libs,
                "-Xmx1g", "-Xmx1g -Djava.library.path=" + libs},
        };
        for (String[] c : cases) {
            // Configuration(false) loads no default resources, so only the properties set here
            // exist.
            Configuration conf = new Configuration(false);
            conf.set("mw.mcrroot", "/mcr");
            if (c[0] != null) {
                conf.set("mapred.child.env", c[0]);
                conf.set("mapred.child.java.opts", c[2]);
            }
            MWMapReduceDriver.updateLibraryPath(conf);
            assertEquals(c[1], conf.get("mapred.child.env"));
            assertEquals(c[3], conf.get("mapred.child.java.opts"));
        }
    }

    @Test
    public void refusals() throws Exception {
        String input = file("a\n").getPath();
        String mxArray = "com.mathworks.hadoop.MxArrayWritable";
        // Each case holds the expected message followed by the driver arguments. The first case
        // omits the output path, which triggers the usage message.
        List<String[]> cases = Arrays.asList(
            new String[] {"Usage: MWMapReduceDriver [generic options] <CTF file>", "only.ctf", input},
            new String[] {"CTF file 'missing.ctf' does not exist", "missing.ctf", input, out()},
            new String[] {"MCR root is not specified", ctf("mw.mapper=built in").getPath(), input, out()},
            new String[] {"can't mix builtin map/reduce function with default",
                ctf(MCR, "mw.mapper=built in").getPath(), input, out()},
            new String[] {"can't mix builtin map/reduce function with default",
                ctf(MCR, "mw.mapper=built in", "mw.reducer=").getPath(), input, out()},
            new String[] {"can't mix builtin map/reduce function with default",
                ctf(MCR, "mw.reducer=built in").getPath(), input, out()},
            new String[] {"MxArrayWritable as map output key/value class is supported only",
                ctf(MCR, "mw.mapper=built in", "mw.reducer=built in", "mw.mapoutputvalue=" + mxArray).getPath(), input, out()},
            new String[] {"MxArrayWritable as reduce output key/value class is supported only",
                ctf(MCR, "mw.mapper=built in", "mw.reducer=built in", "mw.outputkey=" + mxArray).getPath(), input, out()});
        for (String[] c : cases) {
            // copyOfRange drops the expected message so only the arguments reach the driver.
            String printed = printed(() -> run(Arrays.copyOfRange(c, 1, c.length)));
            // Every refusal must print its message and return -1.
            assertTrue(printed, printed.contains(c[0]) && printed.endsWith("\t-1"));
        }
    }
}
