/*
 * Stand-in for a mapper and a reducer compiled into airline.ctf (mw.mapwrapper and
 * mw.reducewrapper name them): the maximum arrival delay per carrier over a CSV of flights;
 * sortedDelays is another reducer, whose values are arrays.
 * They call the objects they are handed by method name, as the MATLAB session calls Java
 * objects, and write keys and values as bytes (UTF-8 text) where the context says they are
 * MATLAB arrays. In application mode the third argument is the memento file (a path or a
 * file: URI): its first line names the delay column to use instead.
 */
package example;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.io.BytesWritable;

public class MaxArrivalDelay {
    private static final List<String> COLUMNS = Arrays.asList("Year", "Month", "DayofMonth",
            "UniqueCarrier", "FlightNum", "ArrDelay", "DepDelay", "Origin", "Dest");

    public static void mapper(Object data, Object context) throws Exception {
        mapper(data, context, null);
    }

    public static void mapper(Object data, Object context, String memento) throws Exception {
        String delayColumn = memento == null ? "ArrDelay"
                : Files.readAllLines(memento.startsWith("file:") ? Paths.get(URI.create(memento)) : Paths.get(memento)).get(0).trim();
        int column = COLUMNS.indexOf(delayColumn);
        int carrier = COLUMNS.indexOf("UniqueCarrier");
        boolean matlabKey = (Boolean) call(context, "isMatlabKey");
        boolean matlabValue = (Boolean) call(context, "isMatlabValue");
        while ((Boolean) call(data, "hasData")) {
            List<Object> keys = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (String line : text(call(data, "getData")).split("\n")) {
                String[] fields = line.trim().split(",");
                if (fields.length <= column || fields[column].equals("NA") || fields[column].equals(delayColumn)) {
                    continue;
                }
                int delay = Integer.parseInt(fields[column]);
                keys.add(matlabKey ? bytes(fields[carrier]) : fields[carrier]);
                values.add(matlabValue ? bytes(String.valueOf(delay)) : delay);
            }
            call(context, "addMultiple", keys.toArray(), values.toArray());
        }
    }

    public static void reducer(Object iterator, Object context) throws Exception {
        reducer(iterator, context, null);
    }

    public static void reducer(Object iterator, Object context, String memento) throws Exception {
        while ((Boolean) call(iterator, "nextkey")) {
            String key = text(call(iterator, "getcurrentkey"));
            call(iterator, "getvalues");
            int max = Integer.MIN_VALUE;
            while ((Boolean) call(iterator, "hasnext")) {
                max = Math.max(max, Integer.parseInt(text(call(iterator, "getnext"))));
            }
            add(context, key, max);
        }
    }

    /** Another reducer: each carrier's delays, sorted, as one array value. */
    public static void sortedDelays(Object iterator, Object context) throws Exception {
        while ((Boolean) call(iterator, "nextkey")) {
            String key = text(call(iterator, "getcurrentkey"));
            call(iterator, "getvalues");
            List<Integer> delays = new ArrayList<>();
            while ((Boolean) call(iterator, "hasnext")) {
                delays.add(Integer.valueOf(text(call(iterator, "getnext"))));
            }
            add(context, key, delays.stream().mapToInt(Integer::intValue).sorted().toArray());
        }
    }

    private static void add(Object context, String key, Object value) throws Exception {
        call(context, "add", (Boolean) call(context, "isMatlabKey") ? bytes(key) : key,
                (Boolean) call(context, "isMatlabValue")
                ? bytes(value instanceof int[] ? Arrays.toString((int[]) value) : value.toString()) : value);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(Object value) {
        return value instanceof BytesWritable
                ? new String(((BytesWritable) value).copyBytes(), StandardCharsets.UTF_8) : value.toString();
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }
}
