package progress.message.msg;

/**
 * The IErrorHandle interface provides Access to Error Data.
 * 
 */
public interface IErrorHandle
{
	/**
	 * An error carries two int values, a code and extra info.
	 */
	public int getErrCode();
	public void setErrCode(int errCode);
	public int getErrInfo();
	public void setErrInfo(int errInfo);
}
