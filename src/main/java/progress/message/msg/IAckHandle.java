package progress.message.msg;

/**
 * The IAckHandle interface provides Access to ACK data.
 * 
 */
public interface IAckHandle
{
	/**
	 * Holds an acknowledgement's tracking number, error code and client ID.
	 */
	public long  getTrackingNumber();
	public void  setTrackingNumber(long x);
	public short getErr();
	public void  setErr(short x);
	public long  getClientID();
	public void  setClientID(long x);
}
