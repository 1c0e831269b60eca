/* Stand-in for the runtime's MWCharArray: hands a string to a compiled function. */
package com.mathworks.toolbox.javabuilder;

public class MWCharArray extends MWArray {
    private final String value;

    public MWCharArray(Object value) {
        this.value = String.valueOf(value);
    }

    @Override
    public Object toJava() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
