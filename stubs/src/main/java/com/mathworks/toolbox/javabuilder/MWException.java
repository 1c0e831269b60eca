/* Stand-in for the runtime's MWException: a compiled function's failure, with its message. */
package com.mathworks.toolbox.javabuilder;

public class MWException extends Exception {
    public MWException(String message) {
        super(message);
    }
}
