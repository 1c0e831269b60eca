/* Stand-in for the session's MvmContext: gives the running MATLAB session. */
package com.mathworks.mvm.context;

import com.mathworks.mvm.MVM;

public class MvmContext {
    private static final MVM SESSION = new MVM();

    public static MVM get() {
        return SESSION;
    }
}
