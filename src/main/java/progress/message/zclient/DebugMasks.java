package progress.message.zclient;

/**
 * Each mask is a distinct bit, so masks can be ORed into one flags value.
 */
public class DebugMasks {
	
    public static final int DIAG_MGRAM = 1;
    public static final int DIAG_STATS = 2;
    public static final int DIAG_IDLE_TIMEOUT = 4;
    public static final int DIAG_PTP_FLOW_CTRL_OPS = 8;
    public static final int DIAG_PTP_GLOBAL_ROUTING_OPS = 0x10;
    public static final int DIAG_LEVEL0  = 0x20;
    public static final int DIAG_LEVEL1  = 0x40;
    public static final int DIAG_LEVEL2  = 0x80;
    public static final int DIAG_ACK  = 0x100;
    public static final int DIAG_THREADS = 0x200;
    public static final int DIAG_CALLBACK = 0x400;
    public static final int DIAG_TXN = 0x800;
    public static final int DIAG_RECOVERY = 0x1000;

    /**
     * Turns on the lower diagnostic bits when the high order bit is present.
     * @param flags a 32-bit integer
     * @return an integer that has the lower level flags turned on if the appropriate higher level flag is on
     */
    protected static int normalizeFlags(int flags) {
     	int normalizedFlags = flags;
     	// LEVEL2 is checked first so that the LEVEL1 bit it sets also brings in LEVEL0. For
     	// example, 0x80 becomes 0xE0 and 0x40 becomes 0x60. Other bits pass through unchanged.
     	if ((normalizedFlags & DebugMasks.DIAG_LEVEL2) > 0) {
     		normalizedFlags |= DebugMasks.DIAG_LEVEL1;
     	}
     	if ((normalizedFlags & DebugMasks.DIAG_LEVEL1) > 0) {
     		normalizedFlags |= DebugMasks.DIAG_LEVEL0;
     	}

     	if ((normalizedFlags & DebugMasks.DIAG_LEVEL1) > 0 ) {
     		normalizedFlags |= DebugMasks.DIAG_LEVEL0;
     	}

     	// The DIAG_CALLBACK flag is kept as it is.
     	if ((normalizedFlags & DebugMasks.DIAG_CALLBACK) > 0 ) {
     		normalizedFlags |= DebugMasks.DIAG_CALLBACK;
     	}
     	return normalizedFlags;
    }
}
