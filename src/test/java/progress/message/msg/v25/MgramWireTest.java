/*
 * Checks the version 25 wire format. Each mgram is written with MgramCreator.deliver and read back
 * with a fresh MgramCreator whose converter is initialised, so every field set before sending must
 * survive the byte stream. Publish, request and reply, acks, nacks, error, flow control, failover
 * notification and IDR mgrams are covered. A final test checks that a wrong version byte is
 * refused unless the mgram is a version mgram.
 */
package progress.message.msg.v25;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

import progress.message.msg.IAckHandle;
import progress.message.msg.IIDRHandle;
import progress.message.msg.IMgram;
import progress.message.msg.MgramConstants;
import progress.message.util.ArrayUtil;
import progress.message.zclient.EMgramVersionMismatch;

public class MgramWireTest
{
    /**
     * Two ints turned into bytes by ArrayUtil.IntToByte, used as the destination address and the
     * reply vector.
     */
    private static final byte[] VECTOR = ArrayUtil.IntToByte(new int[] { 11, 22 });

    /** Writes the mgram as the sender does and reads it back as the listener does. */
    private static IMgram roundTrip(IMgram m) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new MgramCreator().deliver(m, out);
        MgramCreator reader = new MgramCreator();
        Hashtable init = new Hashtable();
        // The reader's converter is initialised with TTE_TTL_CONVERT set before it reads the
        // stream.
        init.put(MgramConstants.TTE_TTL_CONVERT, Boolean.TRUE);
        reader.initializeConverter(init);
        return reader.createMgram(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void publishReadsBackFieldByField() throws Exception
    {
        IMgram m = new MgramCreator().createMgram(true);
        m.setChannel(3);
        m.setSubject("a.b.c");
        m.setDestinationAddress(VECTOR);
        m.setDestinationAddressFormat(3);
        // Only the first 4 of the 6 bytes are used as the body, so 1, 2, 3, 4 is read back.
        m.setBody(new byte[] { 1, 2, 3, 4, 5, 6 }, 4);
        // The sideband data must exist before routing can be set on it.
        m.createSidebandDataIfNeeded();
        m.getSidebandData().setRouting("node1");
        m.setPriority((byte) 7);
        long tte = System.currentTimeMillis() + 60000;
        m.setTTE(tte);
        m.setGuarenteed(0x123456789AL);
        m.setTxn(99);
        m.setRequest(42, VECTOR, "reply.to");
        m.setReplyPriority(5);

        IMgram r = roundTrip(m);
        assertEquals(2, r.getType());
        assertEquals(3, r.getChannel());
        assertEquals("a.b.c", r.getSubject());
        assertArrayEquals(VECTOR, r.getDestinationAddress());
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, r.getRawBody());
        assertEquals("node1", r.getSidebandData().getRouting());
        assertEquals(7, r.getPriority());
        // The time-to-expire is checked within one second rather than exactly.
        assertTrue(Math.abs(r.getTTE() - tte) < 1000);
        assertTrue(r.isGuarenteed());
        // 0x123456789A needs 40 bits, so the tracking number must survive the trip wider than an
        // int.
        assertEquals(0x123456789AL, r.getGuarenteedTrackingNum());
        assertEquals(99, r.getTxnId());
        assertTrue(r.isRequest());
        assertEquals("reply.to", r.getReplyToAddressString());
        assertEquals(5, r.getReplyPriority());
        // The request tracking of 42 passed to setRequest reads back as the reply-to tracking.
        assertEquals(42, r.getReplyToAddressTracking());
    }

    @Test
    public void replyCarriesTheRequestTracking() throws Exception
    {
        IMgram request = new MgramCreator().createMgram(true);
        // The reply is built from the request as it was read back from the wire.
        request.setRequest(0xFEDCBA98L, VECTOR, "reply.to");
        IMgram reply = new MgramCreator().createMgram(true);
        reply.setReply(roundTrip(request));
        // The expected literal is an int, so the test expects the negative 32-bit value with the
        // bits 0xFEDCBA98.
        assertEquals(0xFEDCBA98, roundTrip(reply).getReplyTracking());
    }

    @Test
    public void typedMgramsReadBack() throws Exception
    {
        MgramCreator c = new MgramCreator();
        IAckHandle ack = roundTrip(MgramCreator.buildAck(77, 88, (short) 3, true, 5, true, 6, 2)).getAckHandle();
        assertEquals(77, ack.getTrackingNumber());
        assertEquals(3, ack.getErr());
        assertEquals(88, ack.getClientID());

        IMgram qack = roundTrip(c.buildQAck(78, 1, (short) 0, false, 0, false, 0, 2));
        // A queue ack reads back as type 14.
        assertEquals(14, qack.getType());
        assertEquals(78, qack.getAckHandle().getTrackingNumber());

        // No builder is used for the nack. The static header, the type 20, the dynamic header and
        // then the payload are set by hand before sending.
        Mgram nack = new Mgram(false);
        nack.setStaticHeader(StaticHeader.getDefaultByteArray());
        nack.setType((byte) 20);
        nack.setDynamicHeader(new DefaultDynamicHeader(nack));
        NackPayload np = new NackPayload(nack);
        np.setTrackingNumber(79);
        nack.setPayload(np);
        assertEquals(79, roundTrip(nack).getAckHandle().getTrackingNumber());

        IMgram err = roundTrip(c.buildErrorMgram(-3, 17, null, 1));
        assertEquals(-3, err.getErrorHandle().getErrCode());
        assertEquals(17, err.getErrorHandle().getErrInfo());

        assertEquals(9, roundTrip(c.buildFlowControlMgram((byte) 9, 1)).getFlowControlHandle().getMinPriority());

        IMgram fsn = roundTrip(c.buildFailoverStatusNotification(4, new String[] { "tcp://a:1", "tcp://b:2" }));
        assertEquals(4, fsn.getFailoverStatusNotificationHandle().getState());
        assertArrayEquals(new String[] { "tcp://a:1", "tcp://b:2" },
                          fsn.getFailoverStatusNotificationHandle().getRedundantURLs());

        List one = Arrays.asList(new Long[] { Long.valueOf(5) });
        List two = Arrays.asList(new Long[] { Long.valueOf(6), Long.valueOf(7) });
        // The builder returns a list of mgrams; only the first one is sent.
        IMgram idrMgram = (IMgram) c.buildIDRMgramList(true, true, false, one, null, two, one).get(0);
        IIDRHandle idr = roundTrip(idrMgram).getIDRHandle();
        assertEquals(MgramConstants.IDR_REQ, idr.getSubType());
        assertTrue(!idr.getMore() && !idr.getSenderHasDoubt() && idr.getResponseRequired());
        assertEquals(one, idr.getDNRPubSub());
        // The DNR PTP list was passed as null and reads back as empty.
        assertEquals(0, idr.getDNRPTP().size());
        assertEquals(two, idr.getUGAPubSub());
        assertEquals(one, idr.getUGAPTP());
    }

    @Test
    public void wrongVersionIsRefusedExceptOnVersionMgrams() throws Exception
    {
        MgramCreator c = new MgramCreator();
        byte[] bytes = c.createMgram(true).toByteArray();
        // The first byte carries the version; 23 is not the reader's version, so decoding throws
        // and reports 23.
        bytes[0] = 23;
        try
        {
            c.createMgram(new ByteArrayInputStream(bytes));
            fail();
        }
        catch (EMgramVersionMismatch e)
        {
            assertEquals(23, e.getVersion());
        }
        // A version mgram with the same first byte of 23 is accepted, and it carries 23 and 25 as
        // its version and session version.
        bytes = c.buildVersionMgram(0, (byte) 23, (byte) 25).toByteArray();
        IMgram version = c.createMgram(new ByteArrayInputStream(bytes));
        assertEquals(23, version.getVersion());
        assertEquals(25, version.getSessionVersion());
    }
}
