/* Stand-in for the runtime's MWComponentOptions: the options a runtime instance is made with. */
package com.mathworks.toolbox.javabuilder;

public class MWComponentOptions {
    private final Object[] options;

    public MWComponentOptions(Object[] options) {
        this.options = options.clone();
    }

    public Object[] getOptions() {
        return options.clone();
    }
}
