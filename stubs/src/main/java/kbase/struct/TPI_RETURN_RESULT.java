/*
 * Stand-in for the KBase client's result of a native call: rtnBuf holds the returned text.
 */
package kbase.struct;

public class TPI_RETURN_RESULT {

    public String rtnBuf;
}
