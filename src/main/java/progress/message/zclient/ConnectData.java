/*
 * Bundles a client security context with a broker name, collective name and socket id, and writes
 * them to a data stream or reads them back. The three plain fields come first, followed by the
 * security context in its full stream format. The read order exactly mirrors the write order. The
 * static getConnectData builds an empty instance and fills it from the stream.
 */
package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class ConnectData
{
	/**
	 * ClientSecurityContext
	 */
	private ClientSecurityContext securityContext;
	
	/**
	 * Name of broker
	 */
	private String brokerName;
	
	/**
	 * name of collective
	 */
	private String collectiveName;
	
	/**
	 * Id for this connection
	 */
	private long socketId;

	/**
	 * Only for getConnectData, which fills every field from the stream.
	 */
	protected ConnectData()
	{
	}

	public ConnectData(ClientSecurityContext securityContext, String brokerName, String collectiveName, long socketId)
	{
		this.securityContext = securityContext;
		this.brokerName = brokerName;
		this.collectiveName = collectiveName;
		this.socketId = socketId;
	}

	public ClientSecurityContext getSecurityContext()
	{
		return securityContext;
	}

	public String getBrokerName()
	{
		return brokerName;
	}

	public String getCollectiveName()
	{
		return collectiveName;
	}

	public long getSocketId()
	{
		return socketId;
	}

	public void writeToStream(DataOutput out, short version) throws IOException
	{
		out.writeUTF(brokerName);	
		out.writeUTF(collectiveName);
		out.writeLong(socketId);
		
		// The context's own full layout follows the socket id, so it must be written last.
		securityContext.writeToStream(out, version);
	}	

	public void readFromStream(DataInput in, short version) throws IOException
	{
		brokerName = in.readUTF();
		collectiveName = in.readUTF();
		socketId = in.readLong();
		
		// A fresh context is built instead of reusing the current one.
		securityContext = ClientSecurityContext.getClientSecurityContext( in, version );
	}	

	public static ConnectData getConnectData(DataInput in, short version) throws IOException
	{
		ConnectData ret = new ConnectData();
		ret.readFromStream(in, version);
		return ret;
	}
}
