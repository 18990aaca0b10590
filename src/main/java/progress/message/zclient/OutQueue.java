package progress.message.zclient;

import java.util.Date;

import progress.message.msg.IMgram;
import progress.message.util.PriorityQueue.PriorityQueueElement;

/**
 * A priority queue with support for expiration of inserted items.
 *
 */
public class OutQueue
extends ExpirationPriorityQueue {

	public OutQueue(int numPriorities) {
		super(numPriorities);
	}

	/**
	 * A message is expired if any of the following are true:
	 * <br>1. It's an IMgram rejected by the expiration filter's precheck.
	 * <br>2. It's an IMgram and its TTE has elapsed.
	 * <br>3. It's a PayloadWrapper and its expiration time has elapsed.
	 * <br>4. It's an Envelope and its Label contains a non-null Expiration time
	 * 		  which has elapsed.
	 */
	public boolean isMsgExpired(Object obj) {
	    // Only IMgram, PayloadWrapper and Envelope payloads can expire. Any other object is never
	    // expired.
	    if (obj instanceof IMgram) {
	        IMgram vm = (IMgram)obj;
	        if( super.expirationFilter != null) {
	            // Any nonzero precheck result counts as expired, before TTE is even checked.
	            if ( super.expirationFilter.precheck(vm) != 0){
	                return true;
	            }
	        }
	        if (vm.isTTE()) {
	            long tte = vm.getTTE();
	            long now = System.currentTimeMillis();
	            // A value of 0 means no expiry. For example, with now = 1000, tte = 999 is expired
	            // but tte = 1000 is not.
	            if ((tte != 0) && (tte < now)) {
                    return true;
                }
	        }
	    }
        else if (obj instanceof PayloadWrapper) {
            // whether async or sync, check its expiration time
            PayloadWrapper pw = (PayloadWrapper) obj;
            long expDate = pw.getExpirationTime();
            long now = System.currentTimeMillis();
            if ((expDate != 0) && (expDate < now)) {
                return true;
            }
        }
		else if (obj instanceof Envelope) {
			Envelope env = (Envelope)obj;
			Label label = env.getLabel();

			// Check if TTE has elapsed
			Date exp = label.getExpiration();
			if (exp != null) {
				long tte = exp.getTime();
				long now = System.currentTimeMillis();
				if ((tte != 0) && (tte < now)) {
                    return true;
                }
			}
		}
		return false;
	}

	/**
	 * Returns if the element is expired according to the Time to Expire value
	 * if any
	 * @return If the element is expired.
	 */
	protected boolean isElementExpired(PriorityQueueElement outQueueElement) {
		// The element's payload is the stored object itself, typically a PayloadWrapper in this
		// client.
		Object obj = outQueueElement.getPayload();
		return isMsgExpired(obj);
	}

	public int getNumPriorities() {
		return super.numPriorities;
	}
}
