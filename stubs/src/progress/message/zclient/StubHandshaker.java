/*
 * Stand-in for the broker (test support, not part of the client library): the broker's
 * side of the connect handshake, played by the project's own ConnectHandshaker.
 */
package progress.message.zclient;

import java.util.Map;
import java.util.Vector;

import com.bradetec.security.pcs.SonicCipherSuite;

import progress.message.msg.IMgram;
import progress.message.net.ISocket;

/**
 * The passive (broker) half of ConnectHandshaker for the stand-in broker: it checks the
 * login and the password with the DES nonce challenge. Part of the stand-in broker.
 */
public class StubHandshaker extends ConnectHandshaker
{
    private final Vector out = new Vector();

    /**
     * @param socket the client's socket (a plain socket: no peer certificate)
     * @param users user name to password
     */
    public StubHandshaker(ISocket socket, final Map users)
    {
        super(connectionFor(socket));
        authenticatingFlag = true;
        awaitingChallenge = false;
        fallbackFlag = false;
        brokerCipherSuite = SonicCipherSuite.getInstance();
        userStore = new IUser()
        {
            public Object getUser(String name)
            {
                String password = (String) users.get(name);
                return (password == null) ? null : new ProgressPasswordUser(name, password, true);
            }
        };
        sender = new Sender("StubHandshaker", null)
        {
            public void send(IMgram mgram)
            {
                out.addElement(mgram);
            }

            public void threadMain()
            {
            }
        };
    }

    private static BaseConnection connectionFor(final ISocket socket)
    {
        return new BaseConnection("StubHandshaker")
        {
            public ISocket getSocket()
            {
                return socket;
            }
        };
    }

    /**
     * Takes one connect mgram from the client and returns the mgrams to send back.
     *
     * @exception EInauthenticClient unknown user or wrong password (refuse with -25)
     */
    public IMgram[] receive(IMgram mgram) throws Exception
    {
        out.removeAllElements();
        handleConnectMgram(mgram);
        IMgram[] ret = new IMgram[out.size()];
        out.copyInto(ret);
        return ret;
    }

    public String getUserName()
    {
        return userName;
    }

    /**
     * @return the application id, after the $TMPAPPID$ substitution
     */
    public String getAppId()
    {
        return appId;
    }

    /**
     * @return the 48-byte premaster secret this side picked, once the handshake is done: the
     *         session and digest keys of message protection derive from it
     */
    public byte[] getPremasterSecret()
    {
        return premasterSecret;
    }

    /**
     * The directed address replies to this client id go to (bytes 10-13 hold the reply code).
     */
    public static byte[] directedAddr(long clientId)
    {
        return AddrHelper.directedAddr(clientId, SessionConfig.REPLY_SCODE, null);
    }
}
