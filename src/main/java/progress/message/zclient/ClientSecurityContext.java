/*
 * Holds a client connection's identity (uid, appid and a client id derived from them), security
 * flags, keys, directed address and parent id. It has two independent wire formats: serialize,
 * unserialize and length form a compact one carrying only uid, appid and the fault-tolerant and
 * anonymous flags. writeToStream and readFromStream form a fuller one that adds client id,
 * directed address, parent id and the security flags. Neither format carries the principal or the
 * digest and session keys, so a context rebuilt from a stream has them null until set.
 */
package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

/**
 * Security context for a connection to a broker.
 */
public final class ClientSecurityContext implements Cloneable
{	    
	// for debugging
	void printMessage(String msg)
	{
		System.out.println(msg);
	}

    /**
     * Supplied only through the full constructor and not written by either stream format.
     */
    public transient Principal m_principal;
    private String uid;
    private String appid;
    private long clientId;
    private byte[] directedAddr;
    private String directedAddrString;

    /**
     * Given at construction; the NO_PARENT constant (-1) marks a context with no parent, and only
     * writeToStream and readFromStream carry this value.
     */
    private long parentId;

    /**
     * no parent
     */
    public static final long NO_PARENT = -1L;

    /**
     * true if this is a faulttolerant connection
     */
    private boolean faultTolerant = false;

	/**
	 * True if anonymous
	 */
	private boolean anonymous = false;

	private boolean securityEnabled;
	private boolean qopSecurityEnabled;
	/**
	 * Both keys are dropped to null by reset and are never streamed.
	 */
	private transient byte[] digestKey;
	private transient byte[] sessionKey;

    private transient boolean closed = false;
    private transient boolean initialized = false;
    
    /**
     * Used by unserialize and getClientSecurityContext to build an empty instance whose fields are
     * then read from a stream; any field the chosen format skips keeps its Java default.
     */
    protected ClientSecurityContext()
	{
	}
		    
    /**
     * The directed address fields stay null and the fault-tolerant and anonymous flags stay false
     * until their setters run.
     */
    public ClientSecurityContext(Principal p, String uid, String appid,
								 long clientid, boolean secure, boolean qopSecurity, byte[] digestKey,
                                 byte[] sessionKey, long parentId)
	{
		m_principal = p;
		this.uid = uid;
		this.appid = appid;
        this.clientId = clientid;
        this.securityEnabled = secure;
		this.qopSecurityEnabled = qopSecurity;
        this.digestKey = digestKey;
		this.sessionKey = sessionKey;
		this.parentId = parentId;
    }

    public String getUid() 		
	{
		return uid;
	}

    public String getAppid() 	
	{
		return appid;
	}
		
    public long getClientId() 	
	{	
		return clientId;
	}

	/**
	 * @return true if anonymous
	 */
	public boolean isAnonymous()
	{
        return anonymous;
    }

    public boolean isSecurityEnabled()
	{
		return securityEnabled;
	}

	public boolean isQopSecurityEnabled()
	{
		return qopSecurityEnabled;
	}

    public byte[] getSessionKey()
	{
		return sessionKey;
	}

    public byte[] getDigestKey()
	{
		return digestKey;
	}

    public long getParentId() 	
	{
		return parentId;
	}

    public void setDirectedAddr(byte[] d) 	
	{
		directedAddr = d;
	}

    public byte[] getDirectedAddr() 	
	{
		return directedAddr;
	}

    public void setDirectedAddrString(String d) 	
	{
		directedAddrString = d;
	}

    public String getDirectedAddrString() 	
	{
		return directedAddrString;
	}

    public void setAppid(String id)			
	{
		appid = id;
		// Recomputes the client id so it always matches the current uid and appid pair.
		clientId = SessionConfig.stringToClientId(uid, appid);
    }

    public void setUidAppid(String uid, String appid) 	
	{
		this.uid = uid;
		this.appid = appid;
		clientId = SessionConfig.stringToClientId(uid, appid);
    }

    public void setSessionKey(byte[] key) 	
	{
		sessionKey = key;
	}

    public void setDigestKey(byte[] key) 	
	{
		digestKey = key;
	}

    public void setFaultTolerant(boolean f) 	
	{
		faultTolerant = f;
	}

    public boolean isFaultTolerant() 		
	{
		return faultTolerant;
	}

    /**
     * getting rid of digest and session keys
     */
    public void reset()
	{
		digestKey = null;
		sessionKey = null;
    }

    public Object clone()
    {
        try {
            // Object.clone copies fields shallowly, so the clone shares the key and address arrays
            // with this instance.
            ClientSecurityContext cen = (ClientSecurityContext) super.clone();
            return(cen);
        } catch(CloneNotSupportedException e) {
            throw new EAssertFailure(e.toString(), e);
        }
    }

    public void serialize(OutputStream os)
        throws IOException
	{
		// The field order here must match unserialize, and length must count the same fields.
		StreamUtil.writeUTF(uid, os);
		StreamUtil.writeUTF(appid, os);
		StreamUtil.writeBoolean(faultTolerant, os);
		StreamUtil.writeBoolean(anonymous, os);
    }
		    
    public static ClientSecurityContext unserialize(InputStream is)
        throws IOException
	{
		ClientSecurityContext csc = new ClientSecurityContext();
		// The client id, parent id and security flags are not in this format, so they keep their
		// defaults; the client id stays 0 rather than being derived from uid and appid.
		csc.uid = StreamUtil.readUTF(is);
		csc.appid = StreamUtil.readUTF(is);
		csc.faultTolerant = StreamUtil.readBoolean(is);
		csc.anonymous = StreamUtil.readBoolean(is);
		return(csc);
    }

    public int length()
	{
		// Two encoded strings plus one byte for each of the two booleans written by serialize.
		return(StringUtil.lengthUTF(uid) +
			   StringUtil.lengthUTF(appid) +
			   1 +	// faulttolerant
			   1);	// anonymous
    }
    
	/** Writes this ClientSecurityContext instance to a DataOutput stream
	 */
	public void writeToStream(DataOutput out, short version) throws IOException {
		out.writeUTF(uid);
		out.writeUTF(appid);
		out.writeLong(clientId);
		
		// The address is length-prefixed with a short so readFromStream knows how many bytes
		// follow.
		out.writeShort(directedAddr.length);
		out.write(directedAddr, 0, directedAddr.length);

		out.writeUTF(directedAddrString);
		out.writeLong(parentId);
		
		out.writeBoolean(anonymous);
		out.writeBoolean(securityEnabled);
		out.writeBoolean(qopSecurityEnabled);
	}
	
	/** Reads this ClientSecurityContext instance from a DataInput stream
	 * 
	 * @param version  presentation version to use
	 */
	public void readFromStream(DataInput in, short version) throws IOException {
		uid = in.readUTF();		
		appid = in.readUTF();
		clientId = in.readLong();
		
		// readFully blocks until the whole address is read, or throws EOFException if the stream
		// ends first.
		directedAddr = new byte[in.readShort()];
		in.readFully(directedAddr, 0, directedAddr.length);
		
		directedAddrString = in.readUTF();
		parentId = in.readLong();

		anonymous = in.readBoolean();
		securityEnabled = in.readBoolean();
		qopSecurityEnabled = in.readBoolean();
	}
	
	/** Instantiates a new ClientSecurityContext object from a DataInput stream. 
	 *  
	 *  @param version  presentation version to use
	 */ 
	public static ClientSecurityContext getClientSecurityContext(DataInput in, short version) throws IOException {
		// The version argument is passed through, but readFromStream reads the same layout for
		// every version.
		ClientSecurityContext ret = new ClientSecurityContext();
		ret.readFromStream(in, version);
		return ret;
	}
}
