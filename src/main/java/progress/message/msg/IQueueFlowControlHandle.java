package progress.message.msg;

/**
 * The IQueueFlowControlHandle interface provides Access to Queue Flow
 * control data.
 * 
 */
public interface IQueueFlowControlHandle
{

	public String getFlowDestination();
	public boolean getFlowRoutingBit();
	/**
	 * The destination is set as bytes with a format, but read back as a String.
	 */
	public void setFlowDestination(byte[] addr, int fmt);
	public void setFlowRoutingBit(boolean b);

}
