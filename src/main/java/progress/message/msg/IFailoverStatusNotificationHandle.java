package progress.message.msg;

/**
 * The IFailoverStatusNotificationHandle interface provides Access to Failover
 * status data.
 * 
 */
public interface IFailoverStatusNotificationHandle
{
	public int getState();
	/**
	 * Redundant URLs are read and set as a whole array.
	 */
	public String[] getRedundantURLs();
	public void setState(int state);
	public void setRedundantURLs(String []urls);
	public String summaryString();
}
