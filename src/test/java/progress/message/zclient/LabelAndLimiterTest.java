/*
 * Tests that a Label written into a Message body reads back field for field at a fixed length, and
 * that PrioQueueLimiter reports through IQuencher the minimum priority it lets in as the queued
 * total crosses its limits.
 */
package progress.message.zclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class LabelAndLimiterTest
{
    @Test
    public void labelSerializesToItsFixedLengthAndReadsBack() throws Exception
    {
        Label label = new Label();
        label.setPriority((byte) 7);
        label.setReplyPriority((byte) 10);
        label.setRouteLimit(1);
        label.setPersistent(true);
        label.setExpiration(new Date(123456789L));
        Message m = new Message();
        label.serialize(m);
        new Label().serialize(m);
        // Each serialized label takes Label.length() bytes, so two labels take twice that.
        assertEquals(2 * Label.length(), m.getRawBodyLength());

        Label back = Label.deserialize(m);
        assertEquals(7, back.getPriority());
        assertEquals(10, back.getReplyPriority());
        assertEquals(1, back.getRouteLimit());
        assertEquals(true, back.isPersistent());
        assertEquals(123456789L, back.getExpiration().getTime());
        // The second label was written with no expiration set, so it must read back with a null
        // expiration.
        assertNull(Label.deserialize(m).getExpiration());
    }

    @Test
    public void limiterQuenchesLowPrioritiesOverCapacityAndAllUserOnesAtTheHardLimit()
    {
        final List levels = new ArrayList();
        PrioQueueLimiter limiter = new PrioQueueLimiter(1000, 100, 500, new IQuencher()
        {
            public void setMinEnqueuePriority(int level)
            {
                levels.add(Integer.valueOf(level));
            }
        });
        limiter.add(900, 0);    // below capacity: nothing quenched
        limiter.add(150, 1);    // over capacity: 0 and 1 hold their share, 2 is open
        limiter.add(-150, 1);   // back below capacity
        limiter.add(600, 4);    // at capacity + reserve: all user priorities shut
        limiter.reset();
        // The quencher records each change: 2 when the total reaches 1050, 0 when it drops back to
        // 900, 10 at 1500, and 0 on reset.
        assertEquals("[2, 0, 10, 0]", levels.toString());
    }
}
