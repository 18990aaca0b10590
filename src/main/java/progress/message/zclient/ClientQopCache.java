package progress.message.zclient;

import java.io.IOException;

import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.IntVectorTable;
import progress.message.util.Memoization;

/**
 * This class caches the encryption and digest level of subjects.
 * It stores a mapping of protection levels to subjects and supports
 * inserting an entry or changing an existing entry.
 *
 */

public class ClientQopCache extends DebugObject implements IMessageHandler {
	/**
     * The return status if an item isn't found
     */
	public static final int ITEM_NOT_FOUND = -1;
	
	/**
     * The suggested starting capacity of the QOP table
     */
	private static final int INITIAL_CAPACITY = 128;

	/**
	 * Compile-time switch for this class's debug output.
	 */
	static final boolean LOCAL_DEBUG = false;
	
    /**
     * The number of client instances created.
     */
    private static int instanceCounter = 0;

    /**
     * A local instance number for debugging.
     */
    private int instanceNumber=0;  // my debug instance

	private Memoization cache;
	
	/**
     * Constructor
     * 
     */
    public ClientQopCache() {
        super(DebugState.GLOBAL_DEBUG_ON ? "ClientQopCache" : null);

        // Entries are keyed by the subject's integer segments, with the subject name stored as an
        // extra field for the lookup.
        cache = new Memoization(new IntVectorTable(),INITIAL_CAPACITY);
        if (LOCAL_DEBUG) {
            instanceNumber = ClientQopCache.nextInstanceNumber();
        }
    }

    /**
     * Insert the protection mapping for the given subject.
     * 
     * @param keys[] The list of integers that represent the segments of this subject
     * @param protection The protection level
     * @param subject The string representation of the subject
     */
    public void insert(int keys[], int protection, String subject) {
      // A new QOP object is stored each time, so inserting an existing key replaces its protection
      // level.
      QOP cacheItem = new QOP(protection);
      // hash the keys to this item and store the subject
      // name as an extra cache field.
      cache.put(keys, cacheItem, subject);
    }

    /**
     * Look up the cached protection for the given subject.
     *
     * @param keys The list of integers that represent the segments of this subject
     * @param subject The string representation of the subject
     *
     */
    public IQop find(int keys[], String subject) {
        // Returns null when the subject is not cached; callers treat that as needing an insert.
        return ((IQop)cache.get(keys, subject, false));
    }
    
    /* (non-Javadoc)
     * @see progress.message.zclient.IMessageHandler#handleMessage(progress.message.zclient.Session, progress.message.zclient.Envelope)
     */
    public void handleMessage(Session s, Envelope e) {
    	// Get a copy of the message and parse the body to replace the current QOP value
       	Message msg = (Message)e.getMessage().clone();
    	IQop qop;
    	int level = 0;
    	int[] hashKeys;
    	String subjectName;
      	short oldProp;
    	// Read cache update mgram and cache the qop values
    	try {
    		
    		int i = 0;
    		// Body layout: a protection byte, a short count N, N int segment keys, then the UTF
    		// subject name.
    		short brokerQop = (short)msg.readByte();
    		hashKeys = new int[msg.readShort()];
    		for ( i = 0; i < hashKeys.length; i++)
    		{
    			hashKeys[i] = msg.readInt();
    		}

    		subjectName = msg.readUTF();
    		
    		// If there is no cache entry for this subject then add a quality of protection entry
			qop = find( hashKeys, subjectName);
			if(qop == null)
			{
				if (LOCAL_DEBUG) {
				   debug(instanceNumber + ": adding subject: " + subjectName + " qop: ");
                   SecurityLogic.debugPrintPublic((byte)level);
				}
				insert(hashKeys, brokerQop, subjectName);
			}
			else
			{
				// compare with old qop, if necessary replace with new qop
				oldProp = qop.getProtection();
				// The cached object is updated in place only when the broker's level differs, so
				// existing holders of the IQop see the change.
				if ( oldProp != brokerQop)
				{
				   if (LOCAL_DEBUG)	{
					debug(instanceNumber + ": replacing subject: " + subjectName + " qop: ");
                    SecurityLogic.debugPrintPublic((byte)oldProp);
				   }
				   try {
					  qop.setProtection(brokerQop);
				   }
				   catch(EUnknownQop q2) {
						throw new EAssertFailure(prMessageFormat.format(
						        prAccessor.getString("STR004"), new Object[] { Short.toString(brokerQop)}), q2);
				   }
				} 
			}
		}
		catch (IOException t) {
			// A truncated or unreadable update body is an assertion failure naming the message
			// subject.
			throw new EAssertFailure(prMessageFormat.format(prAccessor
					.getString("STR003"), new Object[] { msg.getSubject()}));
		}
    } 

    /**
     * Cache numbering.
     * @return the next number.
     */
    private static int nextInstanceNumber() {
        return ++instanceCounter;
    }
}
