package com.mathworks.hadoop;

/** @brief Class to record the MATLAB Compiler Runtime (MCR) version 
 * associated with code compiled by the current version of MATLAB Compiler. 
 */
class MWMCRVersion {

    /** @brief Return three integer values representing the 
     * major, minor, and subminor elements of the current MCR version. 
     * @return A 3-element int array where the first element is the major 
     * version, the second element the minor version, and the third element 
     * the subminor version.
     */
    public static int[] getMCRVersionNums() {
        // Fixed major, minor and subminor values, for example 8, 4 and 0.
        return new int[] {8, 4, 0};
    }
}
