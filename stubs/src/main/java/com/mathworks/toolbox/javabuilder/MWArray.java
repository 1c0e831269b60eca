/* Stand-in for the runtime's MWArray: the base of the values handed to compiled functions. */
package com.mathworks.toolbox.javabuilder;

public abstract class MWArray {
    /** The plain Java value that a compiled function receives for this array. */
    public abstract Object toJava();

    public void dispose() {
    }

    public static void disposeArray(Object array) {
        if (array instanceof MWArray) {
            ((MWArray) array).dispose();
        }
    }
}
