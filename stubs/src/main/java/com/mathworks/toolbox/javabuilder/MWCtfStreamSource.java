/* Stand-in for the runtime's MWCtfStreamSource: a CTF archive read from a stream. */
package com.mathworks.toolbox.javabuilder;

import java.io.InputStream;

public class MWCtfStreamSource {
    private final InputStream stream;

    public MWCtfStreamSource(InputStream stream) {
        this.stream = stream;
    }

    public InputStream getStream() {
        return stream;
    }
}
