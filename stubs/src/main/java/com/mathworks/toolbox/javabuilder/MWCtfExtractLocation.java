/* Stand-in for the runtime's MWCtfExtractLocation: where a CTF archive is extracted. */
package com.mathworks.toolbox.javabuilder;

public enum MWCtfExtractLocation {
    EXTRACT_TO_CACHE
}
