/* Stand-in for the session's MatlabFevalRequest: a function to call, with its arguments. */
package com.mathworks.mvm.exec;

public class MatlabFevalRequest {
    private final String function;
    private final Object[] args;

    public MatlabFevalRequest(String function, int nargout, Object[] args) {
        this.function = function;
        this.args = args.clone();
    }

    public String getFunction() {
        return function;
    }

    public Object[] getArgs() {
        return args.clone();
    }
}
