/* Stand-in for the runtime's MWJavaObjectRef: hands a Java object to a compiled function. */
package com.mathworks.toolbox.javabuilder;

public class MWJavaObjectRef extends MWArray {
    private Object object;

    public MWJavaObjectRef(Object object) {
        this.object = object;
    }

    @Override
    public Object toJava() {
        return object;
    }

    @Override
    public void dispose() {
        object = null;
    }
}
