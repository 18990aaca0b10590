package progress.message.msg;

/**
 * The IJMSClientHandle interface gives access to data only relevant in JMS.
 * 
 */
public interface IJMSClientHandle
{

	/**
	 * Only the asynchronous flag is carried here.
	 */
	public boolean isJMSAsynchronous();
	public void setJMSAsynchronous(boolean bool);
	
}
