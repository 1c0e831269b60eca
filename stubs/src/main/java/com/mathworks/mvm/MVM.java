/* Stand-in for the MATLAB session (MVM) that the debug run calls functions through. */
package com.mathworks.mvm;

import com.mathworks.mvm.exec.MatlabExecutor;

public class MVM {
    private final MatlabExecutor executor = new MatlabExecutor();

    public MatlabExecutor getExecutor() {
        return executor;
    }
}
