package progress.message.msg;

/**
 * The IMgramStatusListener interface is told how far an mgram has been read:
 * 1 static header, 2 dynamic header, 3 payload.
 * 
 */
public interface IMgramStatusListener
{
	/**
	 * Called synchronously from the read as each stage completes, with status rising 1, 2, 3.
	 */
	public void mgramStatusChanged(IMgram mgram, int status);
}
