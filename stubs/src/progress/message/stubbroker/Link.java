/*
 * Stand-in for the broker (test support, not part of the client library): one client socket.
 */
package progress.message.stubbroker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jms.InvalidSelectorException;

import com.bradetec.security.pcs.AbstractCipherSuite;

import progress.message.client.EInauthenticClient;
import progress.message.client.ErrorCodes;
import progress.message.crypto.SecureInputStream;
import progress.message.crypto.SecureOutputStream;
import progress.message.jimpl.IMessageSelector;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.net.ProgressSocket;
import progress.message.stubbroker.StubBroker.Chan;
import progress.message.stubbroker.StubBroker.Delivery;
import progress.message.stubbroker.StubBroker.Durable;
import progress.message.stubbroker.StubBroker.Q;
import progress.message.stubbroker.StubBroker.Stored;
import progress.message.stubbroker.StubBroker.Txn;
import progress.message.util.QueueUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ConnectData;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.StubHandshaker;
import progress.message.zclient.SubjectUtil;

/**
 * Stand-in for the broker: one client socket. Its thread reads the mgrams and handles them
 * strictly in arrival order under the broker's lock; a second thread writes what is queued
 * for the socket, in order.
 */
final class Link extends Thread
{
    private static final Object CLOSE = new Object();

    private final StubBroker broker;
    private final Socket socket;
    private final IMgramConverter reader;
    private final IMgramConverter writer;
    private final LinkedList outQueue = new LinkedList();

    final long socketId;
    String uid;
    final Map chans = new HashMap();      // Integer -> Chan, guarded by the broker
    final Map inflight = new HashMap();   // Long tracking -> Delivery, guarded by the broker
    final Map adopted = new HashMap();    // Integer -> Chan of a parked link this one resumed
    private long nextTracking;            // unique across links and brokers: see the constructor
    boolean ft;                           // a fault tolerant client: a drop parks the link

    // Message protection, set in the handshake when the broker has it on; keys is null when off.
    private ClientSecurityContext keys;
    private IMessageProtection readProt;
    private IMessageProtection writeProt;
    private SecureOutputStream secureOut;   // the writer thread's

    Link(StubBroker broker, Socket socket)
    {
        super("StubBroker link");
        setDaemon(true);
        this.broker = broker;
        this.socket = socket;
        try
        {
            reader = MgramFactory.getMgramConverter(25);
            writer = MgramFactory.getMgramConverter(25);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e.toString());
        }
        synchronized (broker)
        {
            socketId = ++broker.socketIds;
            broker.links.addElement(this);
        }
        nextTracking = ((long) socket.getLocalPort() << 32) | (socketId << 20);
    }

    public void run()
    {
        Thread w = new Thread("StubBroker writer")
        {
            public void run()
            {
                writeLoop();
            }
        };
        w.setDaemon(true);
        w.start();
        try
        {
            InputStream in = new BufferedInputStream(socket.getInputStream(), 10240);
            if (!handshake(in))
                return;
            Hashtable init = new Hashtable();
            init.put(MgramConstants.TTE_TTL_CONVERT, Boolean.TRUE);
            if (keys != null)
            {
                SecureInputStream secureIn = new SecureInputStream();
                secureIn.initSecureInputStream(in, readProt, new byte[51200]);
                init.put(MgramConstants.SECURE_INPUT_STREAM, secureIn);
                init.put(MgramConstants.MESSAGE_PROTECTION, readProt);
                init.put(MgramConstants.CLIENT_SECURITY_CONTEXT, keys);
            }
            reader.initializeConverter(init);
            while (true)
            {
                IMgram m = reader.createMgram(in);
                synchronized (broker)
                {
                    if (!broker.links.contains(this))
                        return;
                    try
                    {
                        handle(m);
                    }
                    catch (Exception e)
                    {
                        System.err.println("stand-in broker: mgram type " + m.getType() + " failed: " + e);
                    }
                }
            }
        }
        catch (IOException e)
        {
            // the socket closed
        }
        catch (Exception e)
        {
            System.err.println("stand-in broker: " + e);
        }
        finally
        {
            synchronized (broker)
            {
                broker.linkDropped(this);
            }
            close();
        }
    }

    // ==================================================================
    // Writing

    /**
     * Queues an mgram for the socket.
     */
    void send(IMgram m)
    {
        synchronized (outQueue)
        {
            outQueue.addLast(m);
            outQueue.notify();
        }
    }

    /**
     * Sends a message, notice or browse copy on a channel, unless the client's flow control
     * holds that priority back.
     */
    void deliver(Chan c, IMgram m)
    {
        if (m.getPriority() < c.minPrio)
            c.held.addElement(m);
        else
            send(m);
    }

    /**
     * Closes the socket once everything queued before is written.
     */
    void close()
    {
        synchronized (outQueue)
        {
            outQueue.addLast(CLOSE);
            outQueue.notify();
        }
    }

    /**
     * Closes the socket at once.
     */
    void abort()
    {
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
        }
    }

    private void writeLoop()
    {
        try
        {
            OutputStream out = new BufferedOutputStream(socket.getOutputStream(), 10240);
            while (true)
            {
                Object o;
                synchronized (outQueue)
                {
                    o = outQueue.isEmpty() ? null : outQueue.removeFirst();
                }
                if (o == null)
                {
                    out.flush();
                    synchronized (outQueue)
                    {
                        while (outQueue.isEmpty())
                            outQueue.wait();
                    }
                }
                else if (o == CLOSE)
                {
                    out.flush();
                    break;
                }
                else
                    write((IMgram) o, out);
            }
        }
        catch (Exception e)
        {
            // the socket closed
        }
        abort();
    }

    /**
     * Writes an mgram. With message protection on, a type 2 or 12 goes out secure (the client
     * refuses it otherwise) with its subject's level: 0 for replies and notices. A broker-built
     * mgram is synced first, or its length would be stale.
     */
    private void write(IMgram m, OutputStream out) throws IOException
    {
        if ((m.getType() != 2 && m.getType() != 12) || keys == null)
        {
            writer.deliver(m, -1, out);
            return;
        }
        if (secureOut == null)
        {
            secureOut = new SecureOutputStream();
            secureOut.initSecureOutputStream(out, writeProt, new byte[10240]);
            Hashtable init = new Hashtable();
            init.put(MgramConstants.MESSAGE_PROTECTION, writeProt);
            init.put(MgramConstants.SECURE_OUTPUT_STREAM, secureOut);
            writer.initializeConverter(init);
        }
        m.setMgramSecure(writeProt);
        m.setSecurityAttribute((byte) broker.level(m.getSubject()));
        m.sync();
        writer.secureDeliver(m, -1, keys, out);
    }

    // ==================================================================
    // Connect handshake

    /**
     * Plays the broker's side of the connect: version, failover status, login and password
     * challenge, connect reply and the first ping.
     *
     * @return false if the client was refused
     */
    private boolean handshake(InputStream in) throws Exception
    {
        if (reader.createMgram(in).getType() != 4)
            return false;
        send(StubBroker.F.buildVersionMgram(0, (byte) 25, (byte) 25));
        // the client's hello: [1][suite][short flags: 1 load balancing, 2 fault tolerant, 4 resume]...
        byte[] hello = reader.createMgram(in).getPayload();
        int flags = (hello != null && hello.length >= 4) ? ((hello[2] & 0xff) << 8) | (hello[3] & 0xff) : 0;
        ft = (flags & 6) != 0;
        if (!failoverStatus(flags))
            return false;

        final Socket s = socket;
        StubHandshaker hs = new StubHandshaker(new ProgressSocket()
        {
            {
                socket = s;
            }
        }, broker.users);
        while (!hs.isDone())
        {
            IMgram m = reader.createMgram(in);
            if (m.getType() != 1)
                continue;
            IMgram[] answers;
            try
            {
                answers = hs.receive(m);
            }
            catch (Exception e)
            {
                send(StubBroker.F.buildErrorMgram((e instanceof EInauthenticClient) ? -25 : -22, 0, null, 0));
                close();
                return false;
            }
            for (int i = 0; i < answers.length; i++)
                send(answers[i]);
        }

        uid = hs.getUserName();
        synchronized (broker)
        {
            if (broker.qop != null)
                protect(hs.getPremasterSecret());
        }
        Chan c0 = new Chan(this, 0, hs.getAppId(), SessionConfig.stringToClientId(uid, hs.getAppId()));
        synchronized (broker)
        {
            chans.put(Integer.valueOf(0), c0);
            if ((flags & 4) != 0)
                broker.resume(this, c0);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(7);
        out.writeInt(25);
        new ConnectData(context(c0, ClientSecurityContext.NO_PARENT), "StubBroker", StubBroker.NODE, socketId)
            .writeToStream(out, (short) -1);
        send(StubBroker.F.buildConnectMgram(bytes.toByteArray(), 0));
        send(StubBroker.F.buildPingRequest(new byte[8], 0));
        return true;
    }

    /**
     * Sends the failover status: standalone, or protected by the backup broker. A client that
     * sent flags gets a bare [9] after it, or [9][UTF url] when the broker redirects it; a
     * client without flags is redirected by the status (standby, with the URL).
     *
     * @return false if the client was redirected
     */
    private boolean failoverStatus(int flags) throws IOException
    {
        String to = broker.redirect;
        boolean aware = (flags & 7) != 0;
        String[] urls = (to != null && !aware) ? new String[] { to }
            : (to == null && broker.backup != null) ? new String[] { broker.backup } : new String[0];
        send(StubBroker.F.buildFailoverStatusNotification((to != null && !aware) ? 6 : (urls.length > 0) ? 2 : 1, urls));
        if (aware)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(9);
            if (to != null)
                out.writeUTF(to);
            send(StubBroker.F.buildConnectMgram(bytes.toByteArray(), 0));
        }
        if (to == null)
            return true;
        close();
        return false;
    }

    /**
     * Derives the session and digest keys from the premaster secret as the client does, and the
     * protection of each direction: message protection on for this socket.
     */
    private void protect(byte[] premasterSecret) throws Exception
    {
        readProt = AbstractCipherSuite.getNewMessageProtectionInstance();
        writeProt = AbstractCipherSuite.getNewMessageProtectionInstance();
        byte[] sessionKey = readProt.generateSessionKey(premasterSecret, SessionConfig.getKeyBits());
        keys = new ClientSecurityContext(null, uid, null, 0, true, true, readProt.generateDigestKey(premasterSecret),
                                         sessionKey, ClientSecurityContext.NO_PARENT);
        readProt.init(2, sessionKey);
        writeProt.init(1, sessionKey);
    }

    /**
     * The security context of a channel: security and message protection on when the broker
     * has protection on, otherwise off.
     */
    private ClientSecurityContext context(Chan c, long parentId)
    {
        ClientSecurityContext csc =
            new ClientSecurityContext(null, uid, c.appid, c.clientId, keys != null, keys != null, null, null, parentId);
        csc.setDirectedAddr(StubHandshaker.directedAddr(c.clientId));
        csc.setDirectedAddrString(SessionConfig.getDirectedSubject(uid, c.appid, "", "Broker", "reply"));
        return csc;
    }

    // ==================================================================
    // Inbound mgrams (called with the broker locked)

    Delivery track(Stored s, Chan c)
    {
        Delivery dl = new Delivery();
        dl.tracking = nextTracking++;
        dl.s = s;
        dl.ch = c;
        inflight.put(Long.valueOf(dl.tracking), dl);
        return dl;
    }

    /**
     * The channel takes the place of a channel of the parked link this one resumed: its
     * deliveries and the guaranteed sends it took.
     */
    void adopt(Chan from, Chan to)
    {
        for (Iterator it = inflight.values().iterator(); it.hasNext();)
        {
            Delivery dl = (Delivery) it.next();
            if (dl.ch == from)
                dl.ch = to;
        }
        to.accepted.putAll(from.accepted);
    }

    private void handle(IMgram m) throws Exception
    {
        Chan c = (Chan) chans.get(Integer.valueOf(m.getChannel()));
        if (c == null || taken(c, m))
            return;
        switch (m.getType())
        {
            case 0:
                if (m.isRequest())
                    send(StubBroker.F.buildPingReply(m));
                break;
            case 2:
            case 12:
                acceptSend(c, m);
                break;
            case 11:
                ackOf(m);
                forward(m);
                break;
            case 13:
                ackOf(m);
                get(c, m);
                break;
            case 3:
            case 14:
                ack(m);
                break;
            case 8:
                commit(c, m);
                break;
            case 26:
                broker.xa.request(this, c.id, m);
                break;
            case 7:
                disconnect(c, m);
                break;
            case 6:
                flowControl(c, m.getFlowControlHandle().getMinPriority());
                break;
            default:
                break;
        }
    }

    /**
     * Acks a guaranteed mgram on its channel: type 3 for type 2, type 14 for types 11 and 12.
     */
    private void ackOf(IMgram m)
    {
        if (!m.isGuarenteed())
            return;
        long tracking = m.getGuarenteedTrackingNum();
        send((m.getType() == 2) ? StubBroker.F.buildAck(tracking, 0, (short) 0, m.getChannel())
                                : StubBroker.F.buildQAck(tracking, (short) 0, m.getChannel()));
    }

    /**
     * Records a guaranteed send (types 2, 11, 12, not a request) on its channel. One taken
     * before, sent again after a failover, is acked again and goes no further.
     *
     * @return true if it was taken before
     */
    private boolean taken(Chan c, IMgram m)
    {
        byte type = m.getType();
        if ((type != 2 && type != 11 && type != 12) || !m.isGuarenteed() || m.isRequest())
            return false;
        if (c.accepted.put(Long.valueOf(m.getGuarenteedTrackingNum()), Byte.valueOf(type)) == null)
            return false;
        ackOf(m);
        return true;
    }

    /**
     * A publish (type 2), an admin request or a queue send (type 12).
     */
    private void acceptSend(Chan c, IMgram m) throws Exception
    {
        if (keys != null)
            checkQop(c, m);
        if (broker.dropBeforeAck && m.isGuarenteed())
        {
            broker.dropBeforeAck = false;
            abort();   // the send is taken, its ack lost with the socket
        }
        else
            ackOf(m);
        String subject = m.getSubject();
        if (m.getType() == 2 && m.isRequest() && subject.startsWith(SessionConfig.ADMIN_PREFIX + "."))
        {
            admin(c, m, subject.substring(subject.lastIndexOf('.') + 1));
            return;
        }
        Stored s = broker.store(m);
        Txn t = m.hasTxn() ? broker.txn(m.getTxnId(), this) : null;
        if (t != null)
            t.sends.add(new Object[] { Byte.valueOf(m.getType()), s });
        else if (m.getType() == 12)
            broker.enqueue(broker.queue(StubBroker.queueName(subject)), s);
        else
            broker.publish(s);
    }

    /**
     * Records the security attributes of a publish or queue send; when they lack its subject's
     * level, sends the channel the subject's QoP-cache entry, before the ack, so that the
     * client's next send on the subject is protected. Body: [byte level][short n][n x int match
     * vector][UTF subject].
     */
    private void checkQop(Chan c, IMgram m) throws IOException
    {
        String subject = m.getSubject();
        List seen = (List) broker.seen.get(subject);
        if (seen == null)
            broker.seen.put(subject, seen = new ArrayList());
        seen.add(Integer.valueOf(m.getSecurity()));
        int level = broker.level(subject);
        if ((SecurityLogic.getPubAttr(m.getSecurity()) & level) == level)
            return;
        int[] v = SubjectUtil.computeMatchVector(subject);
        Message body = new Message();
        body.writeByte(level);
        body.writeShort(v.length);
        for (int i = 0; i < v.length; i++)
            body.writeInt(v[i]);
        body.writeUTF(subject);
        IMgram entry = StubBroker.notice(c, SessionConfig.getDirectedSubject(uid, c.appid, "", "Broker",
                                                                             SessionConfig.QOPCACHE_OP));
        entry.setBody(body.getRawBody(), body.getRawBodyLength());
        send(entry);
    }

    /**
     * Ack-and-forward (type 11): acknowledges the delivery named by its "tracking" property and
     * moves that message to the destination with the new header values.
     */
    private void forward(IMgram m)
    {
        Object tracking = m.getSidebandData().getProperties().get("tracking");
        Delivery dl = (tracking == null) ? null : (Delivery) inflight.remove(Long.valueOf(((Number) tracking).longValue()));
        if (dl == null || dl.q == null)
            return;
        Stored s = dl.s.copy();
        s.subject = m.getSubject();
        s.prio = m.getPriority();
        s.tte = m.getTTE();
        s.persistent = m.isJMSPersistent();
        broker.enqueue(broker.queue(StubBroker.queueName(s.subject)), s);
    }

    /**
     * An acknowledgement (type 3 or 14) of a delivery; inside a transaction it waits for the commit.
     */
    private void ack(IMgram m)
    {
        Long tracking = Long.valueOf(m.getAckHandle().getTrackingNumber());
        Delivery dl = (Delivery) inflight.get(tracking);
        if (dl == null)
            return;
        if (dl.ch == null && dl.txn == null)
        {
            inflight.remove(tracking);
            broker.withdraw(dl);
            return;
        }
        Txn t = m.hasTxn() ? broker.txn(m.getTxnId(), this) : null;
        if (t != null)
        {
            dl.txn = t;
            t.acks.add(dl);
        }
        else
            inflight.remove(tracking);
    }

    /**
     * A GET (type 13): [short mode][int count]. Mode 1 adds receive credit, mode 2 asks for one
     * message and is answered by a notice, mode 3 browses.
     */
    private void get(Chan c, IMgram m) throws IOException
    {
        Message body = new Message(m.getRawBody());
        short mode = body.readShort();
        int count = body.readInt();
        String prefix = QueueUtil.getQueueClientPrefix(uid, c.appid);
        Q q = c.rcvQueue;
        if (mode == QueueUtil.BROWSE_TYPE)
            browse(c, count, prefix);
        else if (mode == QueueUtil.RCVNOWAIT_TYPE)
        {
            Stored found = null;
            for (int i = 0; q != null && i < q.msgs.size() && found == null; i++)
            {
                Stored s = (Stored) q.msgs.get(i);
                if (s.expired())
                    q.msgs.remove(i--);
                else if (StubBroker.selected(c.rcvSel, s))
                    found = (Stored) q.msgs.remove(i);
            }
            if (found != null)
                broker.deliverQueued(c, q, found);
            deliver(c, StubBroker.notice(c, prefix + ((found != null) ? ".queueNotEmpty" : ".queueEmpty")));
        }
        else if (q != null)
        {
            c.credit += count;
            broker.dispatch(q);
        }
    }

    /**
     * Sends up to count copies from the browser's snapshot, skipping what is gone, expired or
     * not selected; endOfBrowse follows once the snapshot is used up.
     */
    private void browse(Chan c, int count, String prefix)
    {
        Q q = c.brQueue;
        int sent = 0;
        while (q != null && c.brPos < c.brSnap.size() && sent < count)
        {
            Stored s = (Stored) c.brSnap.get(c.brPos++);
            if (q.msgs.contains(s) && !s.expired() && StubBroker.selected(c.brSel, s))
            {
                deliver(c, StubBroker.copyOf(s, (byte) 12, c.id, 0));
                sent++;
            }
        }
        if (q == null || c.brPos >= c.brSnap.size())
            deliver(c, StubBroker.notice(c, prefix + ".endOfBrowse"));
    }

    /**
     * A commit (type 8): [short reenter][int reqId][int txnId][long clientId]; the reply is
     * [short status][int reqId][int newTxnId].
     */
    private void commit(Chan c, IMgram m) throws IOException
    {
        Message body = new Message(m.getRawBody());
        boolean reenter = body.readShort() != 0;
        int reqId = body.readInt();
        int txnId = body.readInt();
        int st = broker.commit(txnId, this);
        int newId = reenter ? broker.newTxn(this).id : 0;
        send(StubBroker.F.buildTxnReply((short) st, newId, reqId, c.id));
    }

    /**
     * A disconnect (type 7): the channel is cleaned up and the reply sent; on channel 0 the
     * whole socket goes after the reply.
     */
    private void disconnect(Chan c, IMgram m)
    {
        if (c.id == 0)
            broker.linkLost(this);
        else
        {
            broker.closeChan(c);
            chans.remove(Integer.valueOf(c.id));
        }
        IMgram reply = StubBroker.F.createMgram(true);
        reply.setType((byte) 7);
        reply.setRequestReplyType(3);
        reply.setPriority((byte) 10);
        reply.setChannel(c.id);
        send(reply);
        if (c.id == 0)
            close();
    }

    /**
     * The client's flow control (type 6): deliveries below the priority are held; what the new
     * value lets through is sent.
     */
    private void flowControl(Chan c, int minPrio)
    {
        c.minPrio = minPrio;
        ArrayList keep = new ArrayList();
        for (int i = 0; i < c.held.size(); i++)
        {
            IMgram m = (IMgram) c.held.elementAt(i);
            if (m.getPriority() < minPrio)
                keep.add(m);
            else
                send(m);
        }
        c.held.removeAllElements();
        c.held.addAll(keep);
    }

    // ==================================================================
    // Admin requests: $ISYS.admin.<uid>.<appid>.<op>, bodies and replies in zclient.Message form

    private void admin(Chan c, IMgram m, String op) throws Exception
    {
        Message in = new Message(m.getRawBody());
        Message out = new Message();
        if (op.equals("subscribe"))
        {
            String subject = in.readUTF();
            Label label = Label.deserialize(in);
            String selector = in.readUTF();
            boolean atBroker = in.readBoolean();
            out.writeInt(broker.subscribe(c, subject, label, selector, atBroker));
        }
        else if (op.equals("unsubscribe"))
        {
            in.readInt();
            broker.unsubscribe(c, in.readUTF());
            out.writeInt(0);
        }
        else if (op.equals("getConnectionID"))
        {
            out.writeLong(StubBroker.BROKER_ID);
            out.writeLong(++broker.connIdHigh);
        }
        else if (op.equals("openChannel"))
            openChannel(c, in, out);
        else if (op.equals("beginTransaction"))
            out.writeInt(broker.newTxn(this).id);
        else if (op.equals("abortTransaction"))
        {
            Txn t = broker.txn(in.readInt(), this);
            boolean reenter = in.readBoolean();
            if (t != null)
                broker.rollback(t);
            out.writeShort(0);
            out.writeInt(reenter ? broker.newTxn(this).id : 0);
        }
        else if (op.equals("prepareTransaction"))
            out.writeShort((broker.txn(in.readInt(), this) != null) ? 0 : 2);
        else if (op.equals("commitTransactionNoDup") || op.equals("commitChannelTransactionNoDup"))
        {
            int txnId = in.readInt();
            boolean reenter = in.readBoolean();
            out.writeShort(broker.commit(txnId, this));
            if (reenter)
                out.writeInt(broker.newTxn(this).id);
        }
        else if (op.equals("openSender"))
        {
            broker.queue(in.readUTF());
            out.writeBoolean(true);
        }
        else if (op.equals("openReceiver") || op.equals("openBrowser"))
            openConsumer(c, in, out, op.equals("openReceiver"));
        else if (op.equals("closeReceiver"))
        {
            if (c.rcvQueue != null)
                c.rcvQueue.receivers.removeElement(c);
            c.rcvQueue = null;
            out.writeBoolean(true);
        }
        else if (op.equals("closeBrowser"))
        {
            c.brQueue = null;
            out.writeBoolean(true);
        }
        else if (op.equals("setTempQueue"))
        {
            broker.queue(in.readUTF()).owner = this;
            out.writeBoolean(true);
        }
        else if (op.equals("delTempQueue"))
        {
            broker.queues.remove(in.readUTF());
            out.writeBoolean(true);
        }
        else if (op.equals("idrReq"))
            out.write(idr(c, in));
        else if (op.equals("isOperationAllowed"))
            out.writeBoolean(true);
        else if (op.indexOf("GlobalTransaction") >= 0 || op.equals("isThereXid"))
            broker.xa.admin(this, op, in, out);
        send(reply(m, out));
    }

    /**
     * An in-doubt resolution request: [sub 1][flags][DNR pub/sub, DNR PTP, UGA pub/sub, UGA PTP
     * lists]. Asked for a response (flags 4), the broker lists the guaranteed sends the channel
     * took as acked (UGA pub/sub for type 2, PTP for 11 and 12); otherwise it confirms with an
     * IDR_ACK. The client's own lists are not needed here.
     *
     * @return the raw body of the answer
     */
    private static byte[] idr(Chan c, Message in) throws IOException
    {
        in.readByte();
        if ((in.readByte() & 4) == 0)
            return StubBroker.F.buildIDRAckMgram().getPayload();
        List ps = new ArrayList();
        List ptp = new ArrayList();
        for (Iterator it = c.accepted.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            (((Byte) e.getValue()).byteValue() == 2 ? ps : ptp).add(e.getKey());
        }
        List answer = StubBroker.F.buildIDRMgramList(false, false, false, new ArrayList(), new ArrayList(), ps, ptp);
        return ((IMgram) answer.get(0)).getPayload();
    }

    /**
     * The admin reply: a type 2 reply to the request's reply-to address, on its channel.
     */
    private static IMgram reply(IMgram request, Message body)
    {
        IMgram r = StubBroker.F.createMgram(true);
        r.setReply(request);
        r.setSubject(request.getReplyToAddressString());
        r.setPriority((byte) request.getReplyPriority());
        r.setChannel(request.getChannel());
        byte[] b = body.getRawBody();
        if (b != null)
            r.setBody(b, body.getRawBodyLength());
        return r;
    }

    /**
     * openChannel, on the parent channel: [UTF appid][long parentClientId][bool recovery], then
     * [int channel] for a recovery, which gets that number again if it is free.
     * Reply [bool ok][int channel][security context], then for a durable channel the list of
     * its subscription(s) [int n][n x (UTF subject, UTF selector, bool atBroker)]; or
     * [false][UTF reason][int code] when the durable subscription is in use.
     */
    private void openChannel(Chan parent, Message in, Message out) throws IOException
    {
        String appid = in.readUTF();
        long parentId = in.readLong();
        int old = in.readBoolean() ? in.readInt() : 0;
        String key = appid.startsWith(SessionConfig.JMS_DURABLE_APPID_PREFIX) ? uid + "|" + appid : null;
        Durable d = (key == null) ? null : (Durable) broker.durables.get(key);
        if (d != null && d.owner != null)
        {
            out.writeBoolean(false);
            out.writeUTF("durable subscription " + appid + " is in use");
            out.writeInt(ErrorCodes.ERROR_ID_EUserAlreadyConnected);
            return;
        }
        int id = 1;
        while (chans.containsKey(Integer.valueOf(id)))
            id++;
        if (old > 0 && !chans.containsKey(Integer.valueOf(old)))
            id = old;
        Chan c = new Chan(this, id, appid, SessionConfig.stringToClientId(uid, appid));
        c.durableKey = key;
        if (d != null)
        {
            d.owner = c;
            c.durable = d;
            if (old > 0)
                broker.activateLater(d, c);
        }
        chans.put(Integer.valueOf(id), c);
        Chan was = (Chan) adopted.remove(Integer.valueOf(old));
        if (was != null)
            adopt(was, c);
        out.writeBoolean(true);
        out.writeInt(id);
        context(c, parentId).writeToStream(out, (short) -1);
        if (key == null)
            return;
        out.writeInt((d == null) ? 0 : 1);
        if (d != null)
        {
            out.writeUTF(d.subject);
            out.writeUTF(d.selectorText);
            out.writeBoolean(d.atBroker);
        }
    }

    /**
     * openReceiver or openBrowser: [UTF queue][UTF selector]. Reply [bool ok], or
     * [false][UTF text][int 1] for a selector that does not parse.
     */
    private void openConsumer(Chan c, Message in, Message out, boolean receiver) throws IOException
    {
        String name = in.readUTF();
        IMessageSelector sel;
        try
        {
            sel = StubBroker.selector(in.readUTF());
        }
        catch (InvalidSelectorException e)
        {
            out.writeBoolean(false);
            out.writeUTF(String.valueOf(e.getMessage()));
            out.writeInt(QueueUtil.ERRCODE_INVALID_SELECTOR);
            return;
        }
        Q q = broker.queue(name);
        if (receiver)
        {
            if (c.rcvQueue != null)
                c.rcvQueue.receivers.removeElement(c);
            c.rcvQueue = q;
            c.rcvSel = sel;
            q.receivers.addElement(c);
        }
        else
        {
            c.brQueue = q;
            c.brSel = sel;
            c.brSnap = new ArrayList(q.msgs);
            c.brPos = 0;
        }
        out.writeBoolean(true);
    }
}
