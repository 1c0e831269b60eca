/*
 * Starts a MWMapReduceDriver run with the debug setting mdebug=1 on a new thread, so startDebug
 * returns at once.
 */
package com.mathworks.hadoop;

import org.apache.hadoop.util.ToolRunner;

public class MatlabDebug {
    private class DebugThread implements Runnable {
        private MWMapReduceDriver driver = null;
        private String [] args = null;

        public DebugThread(MWMapReduceDriver driver,String  [] args) {
            this.driver = driver;
            this.args = args;
        }

        public void run() {
            try {
                // The shared static flag is cleared before each run.
                MWMapReduceDriver.MWDebugMap.taskFailed = false;
                ToolRunner.run(driver, args);
            } catch (Exception e) {
                // Failures are only printed, since the run is on its own thread and nothing waits
                // for it.
                System.out.println(e.getMessage());
            }
        }
    }

    public void startDebug(String settingfile,String arg1,String arg2) {
        String [] args = new String[5];
        // ToolRunner reads "-D mdebug=1" as a configuration setting and passes the other three
        // strings to the driver.
        args[0] = "-D";
        args[1] = "mdebug=1";
        args[2] = settingfile;
        args[3] = arg1;
        args[4] = arg2;

        DebugThread debugThread = new DebugThread(new MWMapReduceDriver(),args);
        Thread thread = new Thread(debugThread);
        thread.start();
    }
}
