/*
 * Stand-in for the broker (test support, not part of the client library). The broker this
 * client talks to cannot be had; this small in-memory replacement plays its side of the
 * protocol for the tests and the example.
 */
package progress.message.stubbroker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.jms.InvalidSelectorException;

import progress.message.client.EInvalidSubjectSyntax;
import progress.message.jimpl.IMessageSelector;
import progress.message.jimpl.ISelectorFactory;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.SubjectUtil;

/**
 * Stand-in for the broker: a small server that keeps its state in memory and does the
 * broker's work for this client (connect handshake with the password check, topic routing,
 * durable subscriptions, queues, temporary queues, local transactions and XA branches,
 * request/reply, ping and disconnect). It reuses the client's own wire classes.
 * <p>
 * Usage: <code>StubBroker [port] [user:password ...] [--http=port] [--qop=subject=level,...]
 * [--redirect url] [--backup url]</code>; the port defaults to 2506 and is bound to 127.0.0.1
 * only, the users default to Administrator:Administrator; --http also accepts HTTP-tunnelled
 * clients on that port, --qop turns message protection on (see {@link #setQop}), --redirect
 * sends every client to another broker, --backup names this broker's backup.
 * Tests use {@link #start()}, {@link #getPort()}, {@link #startHttp(int)},
 * {@link #dropConnections()}, {@link #setAccepting(boolean)}, {@link #dropBeforeNextAck()} and
 * {@link #stop()}; port 0 takes a free port.
 */
public class StubBroker
{
    static final MgramFactory F = MgramFactory.getMgramFactory();

    /** The broker id given to getConnectionID. */
    static final long BROKER_ID = 1;

    /** The routing node (collective) name; temporary queue names contain it. */
    static final String NODE = "StubNode";

    private static final String SELECTOR_FACTORY = "progress.message.jimpl.parser.SelectorFactory";

    /** Delay before a reactivated durable gets its stored messages (see subscribe). */
    private static final long DURABLE_FLUSH_DELAY = 100;

    final Map users = new HashMap();
    private int requestedPort;
    private ServerSocket server;
    private Thread acceptor;
    private HttpTunnel http;
    Timer timer;

    // State, guarded by this object.
    final Vector links = new Vector();
    final Map queues = new HashMap();     // name -> Q
    final Map durables = new HashMap();   // uid|appid -> Durable
    final Map txns = new HashMap();       // Integer -> Txn
    final Map parked = new HashMap();     // uid|appid -> Link of a fault tolerant client gone
    long ftGrace = 60000;                 // how long a parked link waits for its client
    volatile boolean dropBeforeAck;       // the dropBeforeNextAck hook
    final XaBranches xa = new XaBranches(this);
    Map qop;                              // subject -> Integer level; null: protection off
    final Map seen = new HashMap();       // subject -> List of Integer security attributes
    long socketIds;
    volatile String redirect;             // --redirect: the URL every client is sent to
    volatile String backup;               // --backup: the URL named as this broker's backup
    long connIdHigh;
    long seq;
    int txnIds;

    /**
     * @param port the port, 0 for a free one
     * @param userList "user:password" entries; none gives Administrator:Administrator
     */
    public StubBroker(int port, String[] userList)
    {
        requestedPort = port;
        if (userList == null || userList.length == 0)
            userList = new String[] { "Administrator:Administrator" };
        for (int i = 0; i < userList.length; i++)
        {
            int colon = userList[i].indexOf(':');
            users.put(userList[i].substring(0, colon), userList[i].substring(colon + 1));
        }
    }

    public static void main(String[] args) throws Exception
    {
        int httpPort = -1;
        String qopList = null;
        List rest = new ArrayList();
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].startsWith("--http="))
                httpPort = Integer.parseInt(args[i].substring(7));
            else if (args[i].startsWith("--qop="))
                qopList = args[i].substring(6);
            else
                rest.add(args[i]);
        }
        String redirect = option(rest, "--redirect");
        String backup = option(rest, "--backup");
        args = (String[]) rest.toArray(new String[0]);
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 2506;
        String[] userList = new String[Math.max(0, args.length - 1)];
        System.arraycopy(args, args.length - userList.length, userList, 0, userList.length);
        StubBroker broker = new StubBroker(port, userList);
        if (qopList != null)
        {
            broker.setQop(null, 0);
            String[] entries = qopList.split(",");
            for (int i = 0; i < entries.length; i++)
            {
                int eq = entries[i].lastIndexOf('=');
                if (eq > 0)
                    broker.setQop(entries[i].substring(0, eq), Integer.parseInt(entries[i].substring(eq + 1)));
            }
        }
        broker.setRedirect(redirect);
        broker.setBackup(backup);
        broker.start();
        System.out.println("Stand-in broker listening on 127.0.0.1:" + broker.getPort());
        if (httpPort >= 0)
            System.out.println("HTTP tunnel on 127.0.0.1:" + broker.startHttp(httpPort));
        broker.acceptor.join();
    }

    /**
     * Takes "name value" out of the arguments.
     *
     * @return the value, or null if the option is not given
     */
    private static String option(List args, String name)
    {
        int i = args.indexOf(name);
        if (i < 0 || i + 1 >= args.size())
            return null;
        args.remove(i);
        return (String) args.remove(i);
    }

    /**
     * Sends every client that connects on to the URL (null: none).
     */
    public void setRedirect(String url)
    {
        redirect = url;
    }

    /**
     * Names the URL as this broker's backup in the failover status (null: none), where a fault
     * tolerant client goes when this broker is gone.
     */
    public void setBackup(String url)
    {
        backup = url;
    }

    /**
     * Binds the port on 127.0.0.1 and starts accepting clients.
     */
    public synchronized void start() throws IOException
    {
        final ServerSocket ss = server = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        if (timer == null)
            timer = new Timer(true);
        acceptor = new Thread("StubBroker acceptor")
        {
            public void run()
            {
                while (true)
                {
                    Socket s;
                    try
                    {
                        s = ss.accept();
                        synchronized (StubBroker.this)
                        {
                            // a client accepted while the port was being closed is refused
                            if (ss.isClosed())
                                s.close();
                            else
                                new Link(StubBroker.this, s).start();
                        }
                    }
                    catch (IOException e)
                    {
                        return;
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    /**
     * Also accepts clients through the HTTP tunnel on 127.0.0.1.
     *
     * @param port the port, 0 for a free one
     * @return the port taken
     */
    public synchronized int startHttp(int port) throws IOException
    {
        http = new HttpTunnel(this, port);
        return http.getPort();
    }

    public synchronized int getHttpPort()
    {
        return http.getPort();
    }

    /**
     * Turns message protection on for the clients that connect from now on and gives a subject
     * its level (1 digest, 2 encryption, 3 both); a null subject only turns protection on. A
     * queue's subject is <code>$Q.name</code>, a topic's its name.
     */
    public synchronized void setQop(String subject, int level)
    {
        if (qop == null)
            qop = new HashMap();
        if (subject != null)
            qop.put(subject, Integer.valueOf(level));
    }

    /**
     * @return the security attributes of the messages clients sent on the subject, in order
     */
    public synchronized List securitySeen(String subject)
    {
        List l = (List) seen.get(subject);
        return (l == null) ? new ArrayList() : new ArrayList(l);
    }

    /**
     * @return the protection level of the subject, 0 if none is set
     */
    synchronized int level(String subject)
    {
        Integer l = (qop == null) ? null : (Integer) qop.get(subject);
        return (l == null) ? 0 : l.intValue();
    }

    /**
     * Closes every client socket at once, as a broker crash would; the state stays.
     */
    public void dropConnections()
    {
        Object[] all;
        synchronized (this)
        {
            all = links.toArray();
        }
        for (int i = 0; i < all.length; i++)
            ((Link) all[i]).abort();
    }

    /**
     * Stops accepting clients, closing the port, or starts again on the same port; the state
     * stays.
     */
    public synchronized void setAccepting(boolean accepting) throws IOException
    {
        if (!accepting)
            server.close();
        else if (server.isClosed())
        {
            requestedPort = getPort();
            start();
        }
    }

    /**
     * The next guaranteed message a client sends is taken, but its socket is dropped instead
     * of the message being acked, as a broker crash at that moment would.
     */
    public void dropBeforeNextAck()
    {
        dropBeforeAck = true;
    }

    /**
     * Stops accepting clients and drops the connected ones.
     */
    public void stop()
    {
        try
        {
            setAccepting(false);
        }
        catch (IOException e)
        {
        }
        timer.cancel();
        if (http != null)
            http.stop();
        dropConnections();
        try
        {
            acceptor.join(5000);
        }
        catch (InterruptedException e)
        {
        }
    }

    // ==================================================================
    // State

    /** One stored message: the mgram bytes and the header values that may change. */
    static final class Stored
    {
        final byte[] bytes;
        String subject;
        int prio;
        long tte;
        boolean persistent;
        final long seq;
        boolean redelivered;

        Stored(byte[] bytes, String subject, int prio, long tte, boolean persistent, long seq)
        {
            this.bytes = bytes;
            this.subject = subject;
            this.prio = prio;
            this.tte = tte;
            this.persistent = persistent;
            this.seq = seq;
        }

        Stored copy()
        {
            return new Stored(bytes, subject, prio, tte, persistent, seq);
        }

        boolean expired()
        {
            return tte != 0 && tte <= System.currentTimeMillis();
        }
    }

    /** A queue: messages in priority, then arrival order, and its receivers. */
    static final class Q
    {
        final String name;
        final List msgs = new ArrayList();
        final Vector receivers = new Vector();   // Chan
        int rr;
        Link owner;                              // set for a temporary queue

        Q(String name)
        {
            this.name = name;
        }
    }

    /** One channel of a socket: a zclient Connection of the client. */
    static final class Chan
    {
        final Link link;
        final int id;
        final String appid;
        final long clientId;
        final Map subs = new HashMap();   // subject -> Sub
        String durableKey;                // for a $DURABLE$ channel
        Durable durable;
        Q rcvQueue;                       // queue receiver
        IMessageSelector rcvSel;
        int credit;
        Q brQueue;                        // queue browser
        IMessageSelector brSel;
        List brSnap;
        int brPos;
        int minPrio;                      // flow control: deliveries below are held
        final Vector held = new Vector();
        boolean closed;
        final Map accepted = new HashMap();   // Long tracking -> Byte type of the guaranteed sends taken

        Chan(Link link, int id, String appid, long clientId)
        {
            this.link = link;
            this.id = id;
            this.appid = appid;
            this.clientId = clientId;
        }
    }

    /** A topic subscription of a channel. */
    static class Sub
    {
        String subject;
        int[] vector;
        String[] levels;
        IMessageSelector sel;   // only when the selector is evaluated here
    }

    /** A durable subscription, keyed by user and $DURABLE$ application id. */
    static final class Durable extends Sub
    {
        final String key;
        String selectorText = "";
        boolean atBroker;
        final List msgs = new ArrayList();
        Chan owner;     // the channel that opened it
        Chan active;    // the channel it delivers to

        Durable(String key)
        {
            this.key = key;
        }
    }

    /** A message delivered and not yet acknowledged. */
    static final class Delivery
    {
        long tracking;
        Stored s;
        Q q;
        Durable d;
        Chan ch;        // null once the channel has closed
        Txn txn;        // the transaction the ack waits in
    }

    /** A transaction, local or an XA branch: sends and acks held until commit. */
    static final class Txn
    {
        final int id;
        Link owner;
        final List sends = new ArrayList();   // Object[] {Byte type, Stored}
        final List acks = new ArrayList();    // Delivery

        Txn(int id, Link owner)
        {
            this.id = id;
            this.owner = owner;
        }
    }

    Txn newTxn(Link owner)
    {
        Txn t = new Txn(++txnIds, owner);
        txns.put(Integer.valueOf(t.id), t);
        return t;
    }

    Txn txn(int id, Link owner)
    {
        Txn t = (Txn) txns.get(Integer.valueOf(id));
        return (t != null && t.owner == owner) ? t : null;
    }

    Q queue(String name)
    {
        Q q = (Q) queues.get(name);
        if (q == null)
        {
            q = new Q(name);
            queues.put(name, q);
        }
        return q;
    }

    Stored store(IMgram m)
    {
        return new Stored(m.toByteArray(), m.getSubject(), m.getPriority(), m.getTTE(),
                          m.isJMSPersistent(), ++seq);
    }

    static String queueName(String subject)
    {
        return subject.startsWith("$Q.") ? subject.substring(3) : subject;
    }

    // ==================================================================
    // Selectors and subjects

    /**
     * @return the parsed selector, or null for an empty one
     */
    static IMessageSelector selector(String text) throws InvalidSelectorException
    {
        if (text == null || text.length() == 0)
            return null;
        ISelectorFactory factory;
        try
        {
            factory = (ISelectorFactory) Class.forName(SELECTOR_FACTORY).newInstance();
        }
        catch (Exception | LinkageError e)
        {
            throw new InvalidSelectorException("selectors are not available: " + e);
        }
        return factory.createMessageSelector(text);
    }

    static boolean selected(IMessageSelector sel, Stored s)
    {
        if (sel == null)
            return true;
        try
        {
            return sel.match(progress.message.jimpl.Message.createMessage(new Envelope(parse(s), false, null, null)));
        }
        catch (Exception e)
        {
            return false;
        }
    }

    static String[] levels(String subject)
    {
        return subject.split("\\.", -1);
    }

    /**
     * Sets the subscription's subject; returns false if '#' sits in the middle.
     */
    static boolean setSubject(Sub sub, String subject)
    {
        String topic = SubjectUtil.getSubjectTopic(subject);
        int[] v = SubjectUtil.computeMatchVector(topic, true);
        for (int i = 1; i < v.length - 1; i++)
        {
            if (v[i] == -1)
                return false;
        }
        sub.subject = subject;
        sub.vector = v;
        sub.levels = levels(topic);
        return true;
    }

    /**
     * The subscription matches the published topic: by match vector, confirmed on the
     * subject strings since segment codes are hashes.
     */
    static boolean matches(Sub sub, int[] vector, String[] topic)
    {
        try
        {
            if (!SubjectUtil.isSubset(vector, sub.vector))
                return false;
        }
        catch (EInvalidSubjectSyntax e)
        {
            return false;
        }
        String[] p = sub.levels;
        int n = p.length;
        if (p[n - 1].equals("#"))
            return topic.length >= n && levelsMatch(p, 0, topic, 0, n - 1);
        if (p[0].equals("#"))
            return topic.length >= n && levelsMatch(p, 1, topic, topic.length - n + 1, n - 1);
        return topic.length == n && levelsMatch(p, 0, topic, 0, n);
    }

    private static boolean levelsMatch(String[] p, int pi, String[] s, int si, int n)
    {
        for (int k = 0; k < n; k++)
        {
            if (!p[pi + k].equals("*") && !p[pi + k].equals(s[si + k]))
                return false;
        }
        return true;
    }

    // ==================================================================
    // Building deliveries

    /**
     * A fresh copy of the stored mgram, read back from its bytes, with its current header values.
     */
    static IMgram parse(Stored s)
    {
        IMgram m;
        try
        {
            m = F.createMgram(s.bytes);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e.toString());
        }
        m.setPriority((byte) s.prio);
        m.setJMSPersistent(s.persistent);
        m.setTTE(s.tte);
        return m;
    }

    /**
     * A delivery of the stored message: type 2 or 12, on the channel, guaranteed with the
     * tracking number unless it is 0; no request/reply, no transaction.
     */
    static IMgram copyOf(Stored s, byte type, int channel, long tracking)
    {
        IMgram src = parse(s);
        IMgram m = F.createMgram(true);
        m.setType(type);
        m.setChannel(channel);
        m.setPriority((byte) s.prio);
        m.setRouteLimit(src.getRouteLimit());
        m.setJMSPersistent(s.persistent);
        if (s.tte != 0)
            m.setTTE(s.tte);
        if (src.hasID())
            m.setID(src.getID());
        m.setSubject(s.subject);
        m.setDestinationAddress(SubjectUtil.IntToByte(SubjectUtil.computeMatchVector(s.subject)));
        m.setDestinationAddressFormat(3);
        if (src.hasSidebandData())
            m.setSidebandData(src.getSidebandData());
        if (src.hasBody())
            m.setBody(src.getRawBody());
        if (tracking != 0)
            m.setGuarenteed(tracking);
        m.setSuccessor(s.redelivered);
        return m;
    }

    /**
     * A broker notice (queueEmpty, queueNotEmpty, endOfBrowse): empty body, priority 0 so that
     * it never passes the messages sent before it.
     */
    static IMgram notice(Chan c, String subject)
    {
        IMgram m = F.createMgram(true);
        m.setChannel(c.id);
        m.setPriority((byte) 0);
        m.setSubject(subject);
        m.setDestinationAddress(SubjectUtil.IntToByte(SubjectUtil.computeMatchVector(subject)));
        m.setDestinationAddressFormat(3);
        return m;
    }

    // ==================================================================
    // Routing

    /**
     * Routes a topic publication: one copy per subscribing channel, and a stored copy for
     * each matching durable subscription.
     */
    void publish(Stored s)
    {
        if (s.expired())
            return;
        String topic = SubjectUtil.getSubjectTopic(s.subject);
        int[] vector = SubjectUtil.computeMatchVector(topic);
        String[] lv = levels(topic);
        for (int i = 0; i < links.size(); i++)
        {
            Link link = (Link) links.elementAt(i);
            for (Iterator it = link.chans.values().iterator(); it.hasNext();)
            {
                Chan c = (Chan) it.next();
                for (Iterator subs = c.subs.values().iterator(); subs.hasNext();)
                {
                    Sub sub = (Sub) subs.next();
                    if (matches(sub, vector, lv) && selected(sub.sel, s))
                    {
                        link.deliver(c, copyOf(s, (byte) 2, c.id, 0));
                        break;
                    }
                }
            }
        }
        for (Iterator it = durables.values().iterator(); it.hasNext();)
        {
            Durable d = (Durable) it.next();
            if (!matches(d, vector, lv) || (d.atBroker && !selected(d.sel, s)))
                continue;
            Stored ds = s.copy();
            if (d.active != null)
                deliverDurable(d, ds);
            else
                insert(d.msgs, ds);
        }
    }

    private void deliverDurable(Durable d, Stored s)
    {
        Chan c = d.active;
        Delivery dl = c.link.track(s, c);
        dl.d = d;
        c.link.deliver(c, copyOf(s, (byte) 2, c.id, dl.tracking));
    }

    /**
     * Makes the channel's durable subscription active and sends it what it kept. Called a
     * little after the subscribe reply: the client binds its handler for the topic only
     * after that reply, and a message dispatched before would go to its default handler.
     */
    void activateLater(final Durable d, final Chan c)
    {
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                synchronized (StubBroker.this)
                {
                    if (d.owner != c || c.closed || d.active == c)
                        return;
                    d.active = c;
                    while (!d.msgs.isEmpty())
                    {
                        Stored s = (Stored) d.msgs.remove(0);
                        if (!s.expired())
                            deliverDurable(d, s);
                    }
                }
            }
        }, DURABLE_FLUSH_DELAY);
    }

    /**
     * Inserts by priority (higher first), then by arrival.
     */
    static void insert(List msgs, Stored s)
    {
        int i = msgs.size();
        while (i > 0)
        {
            Stored o = (Stored) msgs.get(i - 1);
            if (o.prio > s.prio || (o.prio == s.prio && o.seq < s.seq))
                break;
            i--;
        }
        msgs.add(i, s);
    }

    void enqueue(Q q, Stored s)
    {
        if (s.expired())
            return;
        insert(q.msgs, s);
        dispatch(q);
    }

    /**
     * Gives queued messages to receivers with credit whose selector matches, round-robin.
     */
    void dispatch(Q q)
    {
        for (int i = 0; i < q.msgs.size() && hasCredit(q);)
        {
            Stored s = (Stored) q.msgs.get(i);
            if (s.expired())
            {
                q.msgs.remove(i);
                continue;
            }
            Chan c = pick(q, s);
            if (c == null)
            {
                i++;
                continue;
            }
            q.msgs.remove(i);
            c.credit--;
            deliverQueued(c, q, s);
        }
    }

    private static boolean hasCredit(Q q)
    {
        for (int k = 0; k < q.receivers.size(); k++)
        {
            if (((Chan) q.receivers.elementAt(k)).credit > 0)
                return true;
        }
        return false;
    }

    private static Chan pick(Q q, Stored s)
    {
        int n = q.receivers.size();
        for (int k = 0; k < n; k++)
        {
            Chan c = (Chan) q.receivers.elementAt((q.rr + k) % n);
            if (c.credit > 0 && selected(c.rcvSel, s))
            {
                q.rr = (q.rr + k + 1) % n;
                return c;
            }
        }
        return null;
    }

    void deliverQueued(Chan c, Q q, Stored s)
    {
        Delivery dl = c.link.track(s, c);
        dl.q = q;
        c.link.deliver(c, copyOf(s, (byte) 12, c.id, dl.tracking));
    }

    /**
     * Puts an unacknowledged message back where it was, marked redelivered.
     */
    void requeue(Delivery dl)
    {
        dl.s.redelivered = true;
        if (dl.q != null)
        {
            if (queues.get(dl.q.name) == dl.q)
            {
                insert(dl.q.msgs, dl.s);
                dispatch(dl.q);
            }
        }
        else if (durables.get(dl.d.key) == dl.d)
        {
            if (dl.d.active != null)
                deliverDurable(dl.d, dl.s);
            else
                insert(dl.d.msgs, dl.s);
        }
    }

    // ==================================================================
    // Transactions

    /**
     * Applies the held sends in order, then the held acks.
     *
     * @return the status for the client: 0 done, 2 unknown transaction
     */
    int commit(int id, Link owner)
    {
        Txn t = txn(id, owner);
        if (t == null)
            return 2;
        txns.remove(Integer.valueOf(id));
        for (int i = 0; i < t.sends.size(); i++)
        {
            Object[] held = (Object[]) t.sends.get(i);
            Stored s = (Stored) held[1];
            if (((Byte) held[0]).byteValue() == 12)
                enqueue(queue(queueName(s.subject)), s);
            else
                publish(s);
        }
        for (int i = 0; i < t.acks.size(); i++)
        {
            Delivery dl = (Delivery) t.acks.get(i);
            if (dl.txn == t)
                owner.inflight.remove(Long.valueOf(dl.tracking));
        }
        return 0;
    }

    /**
     * Drops the held sends and acks; a message whose receiver has gone meanwhile is requeued.
     */
    void rollback(Txn t)
    {
        txns.remove(Integer.valueOf(t.id));
        for (int i = 0; i < t.acks.size(); i++)
        {
            Delivery dl = (Delivery) t.acks.get(i);
            if (dl.txn != t)
                continue;
            dl.txn = null;
            if (dl.ch == null)
            {
                t.owner.inflight.remove(Long.valueOf(dl.tracking));
                requeue(dl);
            }
        }
    }

    // ==================================================================
    // Channels and sockets

    /**
     * Closes a channel: its subscriptions go, its durable becomes inactive, its receiver and
     * browser go, and what it had not acknowledged is requeued as redelivered. Those deliveries
     * stay in the socket's in-flight map, so an ack the client sent before the close but on
     * another channel still takes the message back (see withdraw).
     */
    void closeChan(Chan c)
    {
        c.closed = true;
        c.subs.clear();
        c.held.removeAllElements();
        Durable d = c.durable;
        if (d != null && d.owner == c)
        {
            d.owner = null;
            d.active = null;
        }
        if (c.rcvQueue != null)
            c.rcvQueue.receivers.removeElement(c);
        c.brQueue = null;
        List back = new ArrayList();
        for (Iterator it = c.link.inflight.values().iterator(); it.hasNext();)
        {
            Delivery dl = (Delivery) it.next();
            if (dl.ch != c)
                continue;
            dl.ch = null;
            if (dl.txn == null)
                back.add(dl);
        }
        for (int i = 0; i < back.size(); i++)
            requeue((Delivery) back.get(i));
    }

    /**
     * A late ack of a delivery whose channel has closed: the requeued message is taken back
     * unless it has been delivered again meanwhile.
     */
    void withdraw(Delivery dl)
    {
        if (dl.q != null)
            dl.q.msgs.remove(dl.s);
        else
            dl.d.msgs.remove(dl.s);
    }

    /**
     * Cleans up after a socket: its transactions roll back, its channels close, its temporary
     * queues are deleted.
     */
    void linkLost(Link link)
    {
        links.removeElement(link);
        Object[] all = txns.values().toArray();
        for (int i = 0; i < all.length; i++)
        {
            if (((Txn) all[i]).owner == link && !xa.survives((Txn) all[i]))
                rollback((Txn) all[i]);
        }
        all = link.chans.values().toArray();
        for (int i = 0; i < all.length; i++)
            closeChan((Chan) all[i]);
        link.chans.clear();
        all = link.adopted.values().toArray();
        for (int i = 0; i < all.length; i++)
            closeChan((Chan) all[i]);
        link.adopted.clear();
        for (Iterator it = queues.values().iterator(); it.hasNext();)
        {
            if (((Q) it.next()).owner == link)
                it.remove();
        }
    }

    /**
     * A socket is gone. The link of a fault tolerant client is parked under its user and
     * application id for the grace time: its deliveries, transactions, temporary queues and
     * channel 0 subscriptions wait for the client's resume login; its receivers get nothing
     * meanwhile, its durables store, and its other subscriptions go (the client sends them
     * again). Any other link is cleaned up at once, as is a parked one whose time is up.
     */
    void linkDropped(final Link link)
    {
        if (!link.ft || link.chans.isEmpty())
        {
            linkLost(link);
            return;
        }
        links.removeElement(link);
        final String key = link.uid + "|" + ((Chan) link.chans.get(Integer.valueOf(0))).appid;
        parked.put(key, link);
        for (Iterator it = link.chans.values().iterator(); it.hasNext();)
        {
            Chan c = (Chan) it.next();
            if (c.id == 0)
                continue;
            c.subs.clear();
            c.credit = 0;
            if (c.rcvQueue != null)
                c.rcvQueue.receivers.removeElement(c);
            if (c.durable != null && c.durable.owner == c)
            {
                c.durable.owner = null;
                c.durable.active = null;
            }
        }
        TimerTask expire = new TimerTask()
        {
            public void run()
            {
                synchronized (StubBroker.this)
                {
                    if (parked.get(key) == link)
                        linkLost((Link) parked.remove(key));
                }
            }
        };
        try
        {
            timer.schedule(expire, ftGrace);
        }
        catch (IllegalStateException e)
        {
            expire.run();   // the broker has stopped
        }
    }

    /**
     * A resume login: the new link takes over what the parked link of the same user and
     * application id kept; its other channels wait for the client to open them again.
     */
    void resume(Link link, Chan c0)
    {
        Link old = (Link) parked.remove(link.uid + "|" + c0.appid);
        if (old == null)
            return;
        link.inflight.putAll(old.inflight);
        Chan old0 = (Chan) old.chans.remove(Integer.valueOf(0));
        c0.subs.putAll(old0.subs);
        link.adopt(old0, c0);
        link.adopted.putAll(old.adopted);
        link.adopted.putAll(old.chans);
        for (Iterator it = txns.values().iterator(); it.hasNext();)
        {
            Txn t = (Txn) it.next();
            if (t.owner == old)
                t.owner = link;
        }
        for (Iterator it = queues.values().iterator(); it.hasNext();)
        {
            Q q = (Q) it.next();
            if (q.owner == old)
                q.owner = link;
        }
    }

    /**
     * Checks the subscription's label and selector and records it on the channel (or as the
     * channel's durable subscription).
     *
     * @return the subscribe status: 0, -1 subject syntax, -22 selector, -24 TTL in the past
     */
    int subscribe(Chan c, String subject, Label label, String selectorText, boolean atBroker)
    {
        Sub sub = new Sub();
        if (!setSubject(sub, subject))
            return -1;
        if (label.getExpiration() != null && label.getExpiration().getTime() < System.currentTimeMillis())
            return -24;
        try
        {
            if (atBroker)
                sub.sel = selector(selectorText);
        }
        catch (InvalidSelectorException e)
        {
            return -22;
        }
        if (c.durableKey == null)
        {
            c.subs.put(subject, sub);
            return 0;
        }
        Durable d = (Durable) durables.get(c.durableKey);
        if (d == null)
        {
            d = new Durable(c.durableKey);
            durables.put(c.durableKey, d);
        }
        else if (!subject.equals(d.subject) || !selectorText.equals(d.selectorText))
            d.msgs.clear();
        setSubject(d, subject);
        d.sel = sub.sel;
        d.selectorText = selectorText;
        d.atBroker = atBroker;
        d.owner = c;
        c.durable = d;
        activateLater(d, c);
        return 0;
    }

    /**
     * Removes a subscription; on a durable channel this deletes the durable subscription and
     * what it kept.
     */
    void unsubscribe(Chan c, String subject)
    {
        c.subs.remove(subject);
        if (c.durableKey == null)
            return;
        Durable d = (Durable) durables.remove(c.durableKey);
        c.durable = null;
        if (d == null)
            return;
        for (Iterator it = c.link.inflight.values().iterator(); it.hasNext();)
        {
            if (((Delivery) it.next()).d == d)
                it.remove();
        }
    }
}
