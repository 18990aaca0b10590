/*
 * Integer codes 0 to 3 for XA start, end, prepare and commit.
 */
package progress.message.zclient;

public class TxnOperations {
    public static final int XA_START = 0;
    public static final int XA_END = 1;
    public static final int XA_PREPARE = 2;
    public static final int XA_COMMIT = 3;

}
