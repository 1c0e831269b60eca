/*
 * Runs the driver end to end with expression-based map, combine and reduce stages over a small
 * three-line text input, and checks the per-word output lines. Each job packs the WORD_COUNT
 * settings into a CTF through DriverTestBase, and "-D" options replace single expressions on top
 * of them. The last case runs the built-in map stage directly on a hand-built map context, so the
 * IOException from a bad expression reaches the caller instead of ending a job.
 */
package com.mathworks.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Counters;
import org.junit.Test;

/** JEXL expressions as the map, combine and reduce stages. */
public class BuiltinStagesTest extends DriverTestBase {
    /**
     * The map expression splits each line on spaces into key1, and because the split result is not
     * null the ternary sets r1 to 1. The reducer adds one to r1 for each value it receives, so it
     * counts values and ignores their contents.
     */
    static final String[] WORD_COUNT = {
        "mw.mcrroot=/opt/mcr",
        "mw.mapper=built in",
        "mw.reducer=built in",
        "mw.map.builtin.exp=r1 = (key1 = var1.toString().split(\" \")) == null ? 0 : 1",
        "mw.reduce.builtin.exp1=r1 = r1 + 1",
    };

    @Test
    public void wordCount() throws Exception {
        String out = out();
        // In "a b c\nb c\nc\n", a appears once, b twice and c three times, which gives the counts
        // 1, 2 and 3.
        assertEquals(0, run(ctf(WORD_COUNT).getPath(), file("a b c\nb c\nc\n").getPath(), out));
        assertEquals(Arrays.asList("a\t1", "b\t2", "c\t3"), lines(out));
        // A map expression that leaves r1 unset gives each word an empty value of the map output class.
        String noValue = out();
        // The "-D" option overrides the CTF's map expression. Because the reducer counts values
        // rather than adding them, the counts do not change even though r1 is never set.
        assertEquals(0, run("-D", "mw.map.builtin.exp=key1 = var1.toString().split(\" \")",
                ctf(WORD_COUNT).getPath(), file("a b c\nb c\nc\n").getPath(), noValue));
        assertEquals(Arrays.asList("a\t1", "b\t2", "c\t3"), lines(noValue));
    }

    @Test
    public void combinerSumsBeforeTheReducerCounts() throws Exception {
        String out = out();
        // The combiner sums each word's ones; the reducer then counts one combined value a word.
        assertEquals(0, run("-D", "mw.combiner=built in", "-D", "mw.combine.builtin.exp=r1 = r1 + var1.toString()",
                ctf(WORD_COUNT).getPath(), file("a b c\nb c\nc\n").getPath(), out));
        // Each word reaches the reducer as a single combined value, so every word is counted as 1
        // rather than given its true total.
        assertEquals(Arrays.asList("a\t1", "b\t1", "c\t1"), lines(out));
    }

    @Test
    public void secondReduceExpressionAndRegisteredFunctions() throws Exception {
        String out = out();
        // registerclasses binds the prefix math to java.lang.Math so that exp2 can call math:max.
        // exp1 counts values into n, then exp2 stores max(n, 2), so a goes from 1 to 2, b stays 2
        // and c stays 3.
        assertEquals(0, run("-D", "mw.reduce.builtin.registerclasses=math,java.lang.Math",
                "-D", "mw.reduce.builtin.exp1=n = n + 1",
                "-D", "mw.reduce.builtin.exp2=r1 = math:max(n, 2)",
                ctf(WORD_COUNT).getPath(), file("a b c\nb c\nc\n").getPath(), out));
        assertEquals(Arrays.asList("a\t2", "b\t2", "c\t3"), lines(out));
    }

    @Test
    public void badMapExpressionsFailWithTheirTraceAndCause() throws Exception {
        // The map stage runs without a job, so the setup failure is raised straight to this call.
        Configuration conf = new Configuration();
        conf.set("mw.map.builtin.exp", "r1 = = 1");
        try {
            new MWMapReduceDriver.MWBuiltinMap().run(mapContext(conf, file("a\n"), new Counters()));
            fail("a bad expression must fail the map task");
        } catch (IOException e) {
            // The message must carry the failure trace, which names the setup method, rather than
            // starting with "null".
            assertFalse(e.getMessage(), e.getMessage().startsWith("null"));
            assertTrue(e.getMessage(), e.getMessage().contains("MWBuiltinMap.setup"));
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof InvocationTargetException);
        }
        // Keys that are not strings fail in MapUtil, which keeps the failure as the cause.
        conf.set("mw.map.builtin.exp", "r1 = key1 = [1, 2]");
        try {
            new MWMapReduceDriver.MWBuiltinMap().run(mapContext(conf, file("a\n"), new Counters()));
            fail("keys that are not strings must fail the map task");
        } catch (IOException e) {
            // The ClassCastException is expected as the cause, not wrapped in an
            // InvocationTargetException.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof ClassCastException);
        }
    }
}
