/* Stand-in for the session's FutureResult: the outcome of a submitted request. */
package com.mathworks.mvm.exec;

public class FutureResult {
    private final Object result;
    private final MvmExecutionException failure;

    FutureResult(Object result, MvmExecutionException failure) {
        this.result = result;
        this.failure = failure;
    }

    public Object get() throws InterruptedException, MvmExecutionException {
        if (failure != null) {
            throw failure;
        }
        return result;
    }
}
