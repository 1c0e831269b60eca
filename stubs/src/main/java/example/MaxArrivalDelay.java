/*
 * Stand-in for a mapper and a reducer compiled into airline.ctf (mw.mapwrapper and
 * mw.reducewrapper name them): the maximum arrival delay per carrier over a CSV of flights.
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
        while ((Boolean) call(data, "hasData")) {
            for (String line : text(call(data, "getData")).split("\n")) {
                String[] fields = line.trim().split(",");
                if (fields.length <= column || fields[column].equals("NA") || fields[column].equals(delayColumn)) {
                    continue;
                }
                add(context, fields[carrier], Integer.parseInt(fields[column]));
            }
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

    private static void add(Object context, String key, int value) throws Exception {
        call(context, "add",
                (Boolean) call(context, "isMatlabKey") ? key.getBytes(StandardCharsets.UTF_8) : key,
                (Boolean) call(context, "isMatlabValue") ? String.valueOf(value).getBytes(StandardCharsets.UTF_8) : value);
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
