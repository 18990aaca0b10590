/*
 * Declares get/set pairs for IDR data: a subtype byte, three boolean flags, four List fields split
 * into pub/sub and PTP, and a summary string.
 */
package progress.message.msg;

import java.util.List;

/**
 * The IIDRHandle interface provides Access to IDRHandle data.
 * 
 */
public interface IIDRHandle
{

	public void setSubType(byte t);
	public byte getSubType();
	public void setMore(boolean b);
	public boolean getMore();
	public void setSenderHasDoubt(boolean b);
	public boolean getSenderHasDoubt();
	public void setResponseRequired(boolean b);
	public boolean getResponseRequired();
	/**
	 * The four List fields use raw types, so the interface does not fix their element type.
	 */
	public void setUGAPubSub(List l);
	public List getUGAPubSub();
	public void setUGAPTP(List l);
	public List getUGAPTP();
	public void setDNRPubSub(List l);
	public List getDNRPubSub();
	public void setDNRPTP(List l);
	public List getDNRPTP();
	public String summaryString();

}
