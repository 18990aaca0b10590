package progress.message.msg;

import progress.message.zclient.IStateEvent;

/**
 * The IStateEventHandle interface provides Access to StateEvent Data.
 * 
 */
public interface IStateEventHandle
{
	/**
	 * Only a getter is declared, so the state event cannot be replaced through this handle.
	 */
	public IStateEvent getStateEvent();
}
