package progress.message.msg;

/**
 * The IFlowControlHandle interface provides Access to flow control data.
 * 
 */
public interface IFlowControlHandle
{
	/**
	 * The lowest priority the receiver may still send; 0 lets everything through.
	 */
	public int getMinPriority();
}
