/*
 * Stand-in for the runtime (MCR) that runs functions compiled into a CTF archive.
 * A function named "C.m" is the public static method m of the Java class C on the class path,
 * taking one parameter for each argument. The session stand-in (com.mathworks.mvm) runs its
 * requests through feval too.
 */
package com.mathworks.toolbox.javabuilder.internal;

import com.mathworks.toolbox.javabuilder.MWArray;
import com.mathworks.toolbox.javabuilder.MWComponentOptions;
import com.mathworks.toolbox.javabuilder.MWCtfStreamSource;
import com.mathworks.toolbox.javabuilder.MWException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MWMCR {

    private MWMCR() {
    }

    public static MWMCR newInstance(MWComponentOptions options, Class<?> component, String name,
            String componentId, int[] version) throws MWException {
        for (Object option : options.getOptions()) {
            if (option instanceof MWCtfStreamSource) {
                try {
                    ((MWCtfStreamSource) option).getStream().close();
                } catch (IOException e) {
                    throw new MWException("Unable to read the CTF archive: " + e.getMessage());
                }
            }
        }
        return new MWMCR();
    }

    /** Runs task once, at the first call of the returned task or at JVM exit. */
    public static Runnable scheduleShutdownTask(final Runnable task) {
        final AtomicBoolean done = new AtomicBoolean();
        Runnable once = () -> {
            if (done.compareAndSet(false, true)) {
                task.run();
            }
        };
        Runtime.getRuntime().addShutdownHook(new Thread(once));
        return once;
    }

    public void use() {
    }

    public void dispose() {
    }

    public void invoke(List<Object> results, List<Object> args, MWFunctionSignature signature)
            throws MWException {
        if (args.size() != signature.numInputs) {
            throw new MWException("Function " + signature.name + " expects " + signature.numInputs
                    + " input arguments, got " + args.size() + ".");
        }
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            Object arg = args.get(i);
            values[i] = arg instanceof MWArray ? ((MWArray) arg).toJava() : arg;
        }
        feval(signature.name, values);
    }

    /** Runs the function named name on args; its failure comes back as MWException. */
    public static Object feval(String name, Object[] args) throws MWException {
        int dot = name.lastIndexOf('.');
        Method function = null;
        boolean named = false;
        try {
            for (Method m : Class.forName(name.substring(0, Math.max(dot, 0))).getMethods()) {
                if (m.getName().equals(name.substring(dot + 1)) && Modifier.isStatic(m.getModifiers())) {
                    named = true;
                    if (m.getParameterCount() == args.length) {
                        function = m;
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // an undefined function, reported below
        }
        if (!named) {
            throw new MWException("Undefined function '" + name + "'.");
        }
        if (function == null) {
            throw new MWException("Function '" + name + "' does not take " + args.length + " input arguments.");
        }
        try {
            return function.invoke(null, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw new MWException(cause.getMessage() != null ? cause.getMessage() : cause.toString());
        } catch (IllegalAccessException e) {
            throw new MWException(e.getMessage());
        }
    }
}
