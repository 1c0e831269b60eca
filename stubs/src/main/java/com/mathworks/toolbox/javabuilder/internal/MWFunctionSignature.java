/* Stand-in for the runtime's MWFunctionSignature: a compiled function's name and argument counts. */
package com.mathworks.toolbox.javabuilder.internal;

public class MWFunctionSignature {
    final String name;
    final int numInputs;

    public MWFunctionSignature(int numOutputs, boolean varargout, String name, int numInputs,
            boolean hasStringInput) {
        this.name = name;
        this.numInputs = numInputs;
    }
}
