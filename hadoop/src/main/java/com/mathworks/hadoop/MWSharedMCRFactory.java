/*
 * Lazily builds one shared MWMCR for the map-reduce driver component and hands that same instance
 * to every caller. getInstance creates it under the class lock from a caller-supplied factory,
 * marks it used on each request and installs a shutdown task. The task disposes the instance and
 * clears the field. releaseSharedMCR runs that task, or a no-op if nothing was created yet.
 */
package com.mathworks.hadoop;

import com.mathworks.toolbox.javabuilder.MWComponentOptions;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.internal.MWMCR;

import java.util.concurrent.Callable;

class MWSharedMCRFactory {
    private static volatile MWMCR sSharedMCR = null;
    /**
     * Placeholder so releaseSharedMCR does nothing before the first instance exists.
     */
    private static volatile Runnable sShutdownTask = new Runnable() {
        public void run() {
            // no shutdown task scheduled yet
        }            
    };

    private static MWMCR getInstance(Callable<MWMCR> createInstance)
    throws MWException {
        MWMCR returnMCR;
        synchronized(MWSharedMCRFactory.class) {
            if (null == sSharedMCR) {
                try {
                    // Only runs while no instance is held; if the factory throws, the field stays
                    // null and a later call tries again.
                    sSharedMCR = createInstance.call();
                } catch (Exception e) {
                    // Only checked exceptions thrown here are MWExceptions.
                    assert e instanceof MWException;
                    throw (MWException) e;
                }
                // Schedule shutdown task.
                sShutdownTask = 
                    MWMCR.scheduleShutdownTask(new Runnable() {
                        public void run() {
                            // Uses the same lock as getInstance, so disposal cannot interleave
                            // with creation or use(); the next request then builds a fresh
                            // instance.
                            synchronized(MWSharedMCRFactory.class) {
                                assert (null != sSharedMCR);
                                sSharedMCR.dispose();
                                sSharedMCR = null;
                            }
                        }});
            }
            // mark the shared instance as used before handing it out
            sSharedMCR.use();
            returnMCR = sSharedMCR;
        }
        return returnMCR;
    }
    
    public static MWMCR newInstance(final MWComponentOptions componentOptions)
    throws MWException {
        return getInstance(new Callable<MWMCR>() {
            public MWMCR call() throws Exception {
                return MWMCR.newInstance(componentOptions,
                        MWSharedMCRFactory.class,
                        "MWMapReduceDriver",
                        "MWMapReduceDriver",
                        MWMCRVersion.getMCRVersionNums());
            }           
        });
    }
    
    public static void releaseSharedMCR() {
       sShutdownTask.run();
    }
}; // MWSharedMCRFactory end
