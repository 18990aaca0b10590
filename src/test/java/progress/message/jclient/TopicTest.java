/*
 * Checks publish and subscribe: wildcard subscriptions, a receive with no timeout, no-local
 * subscribers, durable subscriptions and their acknowledgement, and temporary reply topics. Before
 * each test a started session s is opened, and session() and publish create further connections
 * and publishers as each test needs.
 */
package progress.message.jclient;

import static org.junit.Assert.*;

import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.Before;
import org.junit.Test;

public class TopicTest extends BrokerCase
{
    TopicSession s;

    @Before
    public void open() throws Exception
    {
        s = session();
    }

    TopicSession session() throws Exception
    {
        TopicConnection tc = topicConnection();
        tc.start();
        return tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    /**
     * Creates a new publisher on every call and sends the texts in order.
     */
    void publish(TopicSession on, String topic, String... texts) throws Exception
    {
        TopicPublisher p = on.createPublisher(on.createTopic(topic));
        for (String t : texts)
            p.publish(on.createTextMessage(t));
    }

    @Test
    public void publicationReachesEachSubscriberWildcardIncluded() throws Exception
    {
        TopicSubscriber exact = s.createSubscriber(s.createTopic("news.sport"));
        // "news.*" matches both "news.sport" and "news.weather", so it gets a, b and c while exact
        // gets a and b only.
        TopicSubscriber wild = s.createSubscriber(s.createTopic("news.*"));
        publish(s, "news.sport", "a", "b");
        publish(s, "news.weather", "c");
        assertEquals("a", text(exact.receive(WAIT)));
        assertEquals("b", text(exact.receive(WAIT)));
        assertNull(exact.receive(NONE));
        assertEquals("a", text(wild.receive(WAIT)));
        assertEquals("b", text(wild.receive(WAIT)));
        assertEquals("c", text(wild.receive(WAIT)));
    }

    @Test(timeout = 60000)
    public void receiveWithoutTimeoutWaitsForTheConnectionToStart() throws Exception
    {
        final TopicConnection tc = topicConnection();
        TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TopicSubscriber sub = ts.createSubscriber(ts.createTopic("W"));
        // The connection starts only after a pause in another thread, and receive(0) waits with no
        // timeout until "late" arrives; a hang is caught by the test's 60-second limit.
        new Thread(() -> {
            try
            {
                Thread.sleep(NONE);
                tc.start();
                publish(s, "W", "late");
            }
            catch (Exception e)
            {
            }
        }).start();
        assertEquals("late", text(sub.receive(0)));
    }

    @Test
    public void noLocalSubscriberSkipsItsOwnConnection() throws Exception
    {
        // A null selector with noLocal true drops messages published on this subscriber's own
        // connection.
        TopicSubscriber sub = s.createSubscriber(s.createTopic("T"), null, true);
        publish(s, "T", "local");
        // "remote" comes through a new connection from session(), so it is the only message
        // delivered.
        publish(session(), "T", "remote");
        assertEquals("remote", text(sub.receive(WAIT)));
        assertNull(sub.receive(NONE));
    }

    @Test
    public void durableSubscriberGetsWhatWasPublishedWhileClosed() throws Exception
    {
        Topic t = s.createTopic("D");
        // Creating and closing the durable subscriber registers "dur", so a and b are kept while
        // no subscriber is open.
        s.createDurableSubscriber(t, "dur").close();
        publish(s, "D", "a", "b");
        TopicSubscriber sub = s.createDurableSubscriber(t, "dur");
        assertEquals("a", text(sub.receive(WAIT)));
        assertEquals("b", text(sub.receive(WAIT)));
        sub.close();
        // After unsubscribe the name starts a new, empty subscription, so "c", published before it
        // existed, is not delivered.
        s.unsubscribe("dur");
        publish(s, "D", "c");
        assertNull(s.createDurableSubscriber(t, "dur").receive(NONE));
    }

    /** A started connection with client id "durack1". */
    TopicConnection durableConnection() throws Exception
    {
        TopicConnection tc = topicConnection();
        // The same client ID on both connections lets the second one resume subscription "dsub".
        tc.setClientID("durack1");
        tc.start();
        return tc;
    }

    @Test
    public void durableClientAcknowledgeReachesTheBroker() throws Exception
    {
        TopicConnection dc = durableConnection();
        TopicSession ds = dc.createTopicSession(false, Session.CLIENT_ACKNOWLEDGE);
        Topic t = ds.createTopic("dur.ack.t");
        TopicSubscriber dsub = ds.createDurableSubscriber(t, "dsub");
        publish(s, "dur.ack.t", "m1", "m2");
        assertEquals("m1", text(dsub.receive(WAIT)));
        // In CLIENT_ACKNOWLEDGE, acknowledging m2 also covers m1, received earlier on the same
        // session; m3 is left unacknowledged.
        dsub.receive(WAIT).acknowledge();
        publish(s, "dur.ack.t", "m3");
        assertEquals("m3", text(dsub.receive(WAIT)));
        // Closing without acknowledging m3 leaves it pending on the subscription.
        dc.close();

        dsub = durableConnection().createTopicSession(false, Session.CLIENT_ACKNOWLEDGE).createDurableSubscriber(t, "dsub");
        Message m = dsub.receive(WAIT);
        assertEquals("m3", text(m));
        // m3 comes back marked redelivered, and nothing older returns because m1 and m2 were
        // acknowledged.
        assertTrue(m.getJMSRedelivered());
        assertNull(dsub.receive(NONE));
    }

    @Test
    public void temporaryTopicCarriesReply() throws Exception
    {
        TemporaryTopic replies = s.createTemporaryTopic();
        TopicSubscriber requester = s.createSubscriber(replies);
        TopicSubscriber service = s.createSubscriber(s.createTopic("svc"));
        Message request = s.createTextMessage("ping");
        request.setJMSReplyTo(replies);
        s.createPublisher(s.createTopic("svc")).publish(request);
        // The service replies to the topic taken from the request's JMSReplyTo, which is the
        // requester's temporary topic.
        Topic replyTo = (Topic) service.receive(WAIT).getJMSReplyTo();
        s.createPublisher(replyTo).publish(s.createTextMessage("pong"));
        assertEquals("pong", text(requester.receive(WAIT)));
    }
}
