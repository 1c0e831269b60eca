/* Stand-in for the session's MvmExecutionException: a function's failure, with its message. */
package com.mathworks.mvm.exec;

public class MvmExecutionException extends Exception {
    public MvmExecutionException(String message) {
        super(message);
    }
}
