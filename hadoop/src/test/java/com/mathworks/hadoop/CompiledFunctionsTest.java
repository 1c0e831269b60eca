/*
 * Runs the compiled map and reduce functions of the example airline settings through the driver on
 * a small CSV. Each output is compared with the same result computed in plain Java: delays gives
 * every carrier and value pair, and maxima gives each carrier's maximum. records reads
 * sequence-file output through MWSequenceFileReader, and lines from the base class reads text
 * output. The cases cover sequence-file, text and array output, a debug run through MatlabDebug,
 * application mode with a memento file, and a function failure that fails the job and increments
 * the failed-calls counter.
 */
package com.mathworks.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.Counters;
import org.junit.Test;

/** Functions compiled into the CTF (stand-ins in stubs/) run by the driver. */
public class CompiledFunctionsTest extends DriverTestBase {
    static final File CSV = new File(AIRLINE, "small_airline_test.csv");

    /** "carrier<TAB>value" for each row of the CSV, in the named column, NA left out. */
    static List<String> delays(String column) throws IOException {
        List<String> rows = Files.readAllLines(CSV.toPath());
        // The column index is looked up from the header row, and fields[3] is the UniqueCarrier
        // column. Plain comma splitting assumes no field contains a quoted comma.
        int index = java.util.Arrays.asList(rows.get(0).split(",")).indexOf(column);
        List<String> delays = new ArrayList<>();
        for (String row : rows.subList(1, rows.size())) {
            String[] fields = row.split(",");
            if (!fields[index].equals("NA")) {
                delays.add(fields[3] + "\t" + fields[index]);
            }
        }
        return delays;
    }

    /** Each carrier's largest value in the named column of the CSV, NA left out. */
    static Map<String, String> maxima(String column) throws IOException {
        Map<String, Integer> max = new TreeMap<>();
        for (String delay : delays(column)) {
            String[] fields = delay.split("\t");
            // merge keeps the larger of the two Integers, comparing numbers rather than text. For
            // example, 57 and then 120 leaves 120, where a text comparison would keep "57".
            max.merge(fields[0], Integer.valueOf(fields[1]), Math::max);
        }
        Map<String, String> text = new TreeMap<>();
        // The values are turned back into strings so the map can be compared directly with
        // records, whose keys and values are decoded text.
        max.forEach((carrier, delay) -> text.put(carrier, delay.toString()));
        return text;
    }

    /** The job's sequence-file output, read as the session reads it, with bytes taken as text. */
    static Map<String, String> records(String out) throws Exception {
        MWSequenceFileReader reader = new MWSequenceFileReader();
        reader.addPaths(out);
        Map<String, String> records = new TreeMap<>();
        // The inner loop drains the current file. The outer loop keeps going while hasFile reports
        // another file, so records from every part file are collected.
        do {
            while (reader.hasData()) {
                records.put(text(reader.getKey()), text(reader.getData()));
            }
        } while (reader.hasFile());
        return records;
    }

    static String text(Object value) {
        // copyBytes returns only the valid bytes of the BytesWritable, not its possibly longer
        // backing array.
        return new String(((BytesWritable) value).copyBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void maximumArrivalDelayPerCarrier() throws Exception {
        String out = out();
        assertEquals(0, run(airlineCtf().getPath(), CSV.getPath(), out));
        assertEquals(maxima("ArrDelay"), records(out));
    }

    @Test
    public void textAndWritableOutputBesideDefaultOrCompiledReducer() throws Exception {
        // A compiled reducer writing text (ReduceContext), with jdebug's class path printout on.
        String out = out();
        // Text output is ordered by carrier, which matches the TreeMap order of maxima.
        assertEquals(0, run("-D", "mw.ds.out.type=text", "-D", "jdebug=1", airlineCtf().getPath(), CSV.getPath(), out));
        List<String> expected = new ArrayList<>();
        maxima("ArrDelay").forEach((carrier, max) -> expected.add(carrier + "\t" + max));
        assertEquals(expected, lines(out));

        // A compiled mapper writing text (WritableMapContext) to Hadoop's default reducer.
        out = out();
        // An empty mw.reducewrapper leaves Hadoop's default reducer, which passes each map record
        // through unchanged. Both lists are sorted because the order of values within a carrier is
        // not fixed.
        assertEquals(0, run("-D", "mw.reducewrapper=", airlineCtf().getPath(), CSV.getPath(), out));
        List<String> rows = delays("ArrDelay");
        List<String> records = lines(out);
        Collections.sort(rows);
        Collections.sort(records);
        assertEquals(rows, records);

        // A compiled reducer writing arrays as MWArrayWritable values.
        out = out();
        assertEquals(0, run("-D", "mw.ds.out.type=text", "-D", "mw.reducewrapper=example.MaxArrivalDelay.sortedDelays",
                "-D", "mw.outputvalue=com.mathworks.hadoop.MWArrayWritable", airlineCtf().getPath(), CSV.getPath(), out));
        // The first line is carrier AA with its delays written as one array value.
        assertEquals("AA\t[-3, 57, 120]", lines(out).get(0));
    }

    @Test
    public void debugRunThroughTheSession() throws Exception {
        String out = out();
        // The debug session is given the plain settings file, not a CTF. The loop waits at most
        // 600 × 100 ms, about 60 seconds, for the _SUCCESS marker.
        new MatlabDebug().startDebug(new File(AIRLINE, "MWHadoopSettings.txt").getPath(), CSV.getPath(), out);
        for (int i = 0; i < 600 && !new File(out, "_SUCCESS").exists(); i++) {
            Thread.sleep(100);
        }
        assertEquals(maxima("ArrDelay"), records(out));
    }

    @Test
    public void applicationModeHandsTheMementoToTheFunctions() throws Exception {
        File memento = new File(tmp.getRoot(), "memento.txt");
        // The memento names the DepDelay column. "-files" ships it with the job and mw.appmemento
        // names it, so the expected maxima switch to that column.
        Files.write(memento.toPath(), "DepDelay\n".getBytes(StandardCharsets.UTF_8));
        String out = out();
        assertEquals(0, run("-D", "mw.mode=application", "-D", "mw.appmemento=memento.txt",
                "-files", memento.getPath(), airlineCtf().getPath(), CSV.getPath(), out));
        assertEquals(maxima("DepDelay"), records(out));
    }

    @Test
    public void failingFunctionFailsTheJobAndCountsFailedCalls() throws Exception {
        // "late" is not a number, so the mapper fails on the only data row and run returns 1.
        File csv = file("Year,Month,DayofMonth,UniqueCarrier,FlightNum,ArrDelay\n2008,1,3,WN,335,late\n");
        assertEquals(1, run(airlineCtf().getPath(), csv.getPath(), out()));

        // The failed job's counters are out of reach, so the map stage is run directly on a
        // context whose Counters this test owns.
        Configuration conf = new Configuration();
        conf.set("HDFSCTFFileName", airlineCtf().getPath());
        conf.set("mw.mapwrapper", "example.MaxArrivalDelay.mapper");
        conf.setClass("mapreduce.map.output.value.class", MxArrayWritable.class, Object.class);
        Counters counters = new Counters();
        try {
            new MWMapReduceDriver.MWMap().run(mapContext(conf, csv, counters));
            fail("the map task must fail with its function");
        } catch (IOException e) {
            // The single data row produces one failed call.
            assertEquals(1, counters.findCounter(MWMapReduceDriver.map.FAILED_CALLS).getValue());
        }
    }
}
