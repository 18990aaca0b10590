/*
 * Defines int operation-type codes from 1 to 21, a setter and getter for the type, and a list of
 * attached Mgrams.
 */
package progress.message.msg;

import java.util.LinkedList;

/**
 * The IOperationHandle interface provides Access to Operation Data.
 * 
 */
public interface IOperationHandle
{
	/**
	 * Fields in an interface are implicitly static as well as final, and these codes run from 1 to
	 * 21 without gaps or repeats, so each value names exactly one operation.
	 */
	public final int FIRST_MSG_NOTIFICATION             =  1;
	public final int LAST_MSG_NOTIFICATION              =  2;
	public final int SINGLE_TARGET_MSG                  =  3;
	public final int DURABLE_SEARCH_OP                  =  4;
	public final int DURABLE_SEARCH_REPLY_OP            =  5;
	public final int DURABLE_GET_MGRAM_OP               =  6;
	public final int DURABLE_GET_MGRAM_REPLY_OP         =  7;
	public final int DURABLE_BROWSE_OP                  =  8;
	public final int DURABLE_BROWSE_REPLY_OP            =  9;
	public final int DURABLE_REMOVE_OP                  = 10;
	public final int DURABLE_REMOVE_REPLY_OP	        = 11;
	public final int DURABLE_TRACKING_MGRAM_OP	        = 12;
	public final int OP_GROUP_SUBSCRIPTION_WITH_LOOKUP  = 13;
	public final int OP_GROUP_SUBSCRIPTION_WITHOUT_LOOKUP  = 14;
	public final int CWADS_PING = 15;
	public final int CWADS_PING_REPLY = 16;
	public final int CWADS_LIST_XFER_OP = 17;
	public final int CWADS_LIST_XFER_REPLY_OP = 18;
	public final int CWADS_INFO_OP = 19;

	public final int REMOTE_RESTORE_PHASES_DONE         = 20;

    public final int DELIVERY_FINISHED                  = 21;

	/**
	 * The parameter is a plain int, so the interface does not limit it to the constants above.
	 */
	public void setOperationType(int type);
	public int getOperationType();
	/**
	 * Mgrams added here are read back through getMgramList, which returns a raw LinkedList.
	 */
	public void addMgram(IMgram in);
	public LinkedList getMgramList();
}
