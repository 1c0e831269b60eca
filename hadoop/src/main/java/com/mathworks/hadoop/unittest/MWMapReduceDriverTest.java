/*
 * JUnit 3 tests that run MWMapReduceDriver through Hadoop's ToolRunner and through its own main
 * method. setUp copies system properties into static fields, which the tests then read; suite()
 * lists the three tests in a fixed order. The negative test requires a nonzero return code for
 * null, empty and bogus arguments. The bad-input test accepts an IOException, including
 * InvalidInputException, for an input path that does not exist. The main test runs a job on a
 * small CSV, writing to a random temp directory, and is skipped unless the version and arch checks
 * allow it.
 */
package com.mathworks.hadoop.unittest;

import com.mathworks.hadoop.MWMapReduceDriver;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.hadoop.mapreduce.lib.input.InvalidInputException;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Assert;

public class MWMapReduceDriverTest extends TestCase {

    // Static vars
    private static String workingDir = "";
    /**
     * Holds the directory containing airline.ctf; setUp fills it, ending with a separator.
     */
    private static String workingArchDir = "";
    /**
     * hadoopVer and arch are read only by testMWMRDriverMain to decide whether to skip.
     */
    private static String hadoopVer = "";
    private static String arch = "";

    public static void main( String[] args ) {
        TestRunner.run( suite() );
    }

    /**
     * Create the test case
     *
     * @param testName
     *            name The test method to call
     */
    public MWMapReduceDriverTest( String testName ) {
        super( testName );
    }

    /**
     * @return the suite of tests being tested
     */
    public static TestSuite suite() {
        // Tests are added by name, and JUnit 3 invokes each named method by reflection, ignoring
        // the int it returns.
        TestSuite suite = new TestSuite();

        suite.addTest(new MWMapReduceDriverTest("testMWMRDriverRunNegativeTests"));
        suite.addTest(new MWMapReduceDriverTest("testMWMRDriverBadInput"));
        suite.addTest(new MWMapReduceDriverTest("testMWMRDriverMain"));

        return suite;
    }

    /*
     * (non-Javadoc)
     *
     * @see junit.framework.TestCase#setUp()
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // Directories and environment are passed in as system properties
        workingDir = System.getProperty("path_to_unittest") + File.separator;
        workingArchDir = System.getProperty("unittest_built_dir") + File.separator;

	    // A missing property leaves null here, so the equals call in testMWMRDriverMain throws,
	    // and that test then fails.
	    hadoopVer = System.getProperty("hadoop_ver");

	    arch = System.getProperty("arch");

    }

    /*
     * (non-Javadoc)
     *
     * @see junit.framework.TestCase#tearDown()
     */
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public int testMWMRDriverRunNegativeTests() {
        int ret = 1;
        int retVal = 0;

        try {

	        String args[] = null;

            // try to pass in null args and ensure a nonzero return value
            retVal = ToolRunner.run(new MWMapReduceDriver(), args);
            // A failed assertion throws AssertionError, which is not an Exception, so the catch
            // below does not swallow it.
            Assert.assertNotEquals("ToolRunner.run(null) unexpectedly succeeded; " +
			                "return value:", 0L, retVal);

            // try passing in an empty arg list and ensure a nonzero return
	        // value
            args = new String[]{};
	        retVal = ToolRunner.run(new MWMapReduceDriver(), args);
	        Assert.assertNotEquals("ToolRunner.run() unexpectedly succeeded with " +
			                "empty args; return value:", 0L, retVal);

            // try passing in invalid args and ensure a nonzero return value
	        args = new String[]{"invalidCTF", "invalidInput", "invalidOutput"};
	        retVal = ToolRunner.run(new MWMapReduceDriver(), args);
	        Assert.assertNotEquals("ToolRunner.run() unexpectedly succeeded with " +
			                "invalid args; return value:", 0L, retVal);

        } catch ( Exception e ) {
            // Any other exception is only printed, so the test still completes.
            e.printStackTrace();
            System.out.println("PRINTING EXCEPTION: " + e.getMessage());
        }
        return ret;
    }

    public int testMWMRDriverBadInput() {
        int ret = 1;

        try {
            // A real CTF file is paired with an input path that does not exist.
            String args[] =
            {
                workingArchDir + "airline.ctf",
	            "invalidInput",
                "invalidOutput"
            };

            ToolRunner.run(new MWMapReduceDriver(), args);
            // need to fail by throwing an exception
        } catch ( InvalidInputException e ) {
	        // InvalidInputException extends IOException, so Java requires this catch to come
	        // before the IOException one.
	        return ret;
        } catch ( IOException e ) {
	        return ret;
        } catch ( Exception e ) {
            e.printStackTrace();
            fail("ToolRunner.run() threw unexpected exception with invalid " +
	             "input specified. Exception: " + e.toString() );
        }
        return ret;
    }

    public int testMWMRDriverMain() {
	    int ret = 1;

	    try {

		    //Don't run on hadoop 2 or non linux
		    if( hadoopVer.equals( "2.2.0" ) ) {
			    // Returning early counts as a pass on that version and on any arch other than
			    // glnxa64.
			    System.out.println( "Skipping test for " + hadoopVer +
			                        ": testMWMRDriverMain" );
			    return ret;
		    } else if ( !arch.equals( "glnxa64" ) ) {
			    return ret;
		    }

	        String args[] = null;
		    // Four random letters under java.io.tmpdir give each run a fresh output path.
		    String newDir = System.getProperty("java.io.tmpdir") +
		                       File.separator +
		                       RandomStringUtils.random( 4, true, false );
		    System.out.println( "newDir: " + newDir );
		    args = new String[]
		    {
		        workingArchDir + "airline.ctf",
			    workingDir + "small_airline_test.csv",
			    newDir
		    };
		    MWMapReduceDriver.main( args );


	    } catch ( Exception e ) {
		    e.printStackTrace();
		    fail("testMWMRDriverMain failed. Exception: " + e.toString() );
	    }
	    return ret;
    }
}
