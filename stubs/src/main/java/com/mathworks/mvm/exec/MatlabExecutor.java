/*
 * Stand-in for the session's executor: runs a request's function by the same rule as the
 * runtime stand-in (MWMCR.feval) and hands back its outcome.
 */
package com.mathworks.mvm.exec;

import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.internal.MWMCR;

public class MatlabExecutor {
    public FutureResult submit(MatlabFevalRequest request) {
        try {
            return new FutureResult(MWMCR.feval(request.getFunction(), request.getArgs()), null);
        } catch (MWException e) {
            return new FutureResult(null, new MvmExecutionException(e.getMessage()));
        }
    }
}
