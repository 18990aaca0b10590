/*
 * Merges publish/subscribe and point-to-point DNR mgram enumerations and UGA mgram lists into one
 * sequence, and keeps a parallel sequence of type bytes built from the MgramConstants masks.
 * Elements come out in a fixed order: pub/sub DNR, then PTP DNR, then pub/sub UGA, then PTP UGA. A
 * caller reads an mgram with nextElement and its type with nextElementType, one after the other.
 */
package progress.message.zclient.xonce;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import progress.message.msg.MgramConstants;
import progress.message.util.ISizedEnumeration;

/**
 * Combines DNR and UGA mgrams.
 */
class IDRMgramEnumeration implements Enumeration {

    /**
     * Holds one type byte per entry in mgrams, at the same index, so both vectors always have the
     * same length.
     */
    private Vector types;
    private Vector mgrams;
    private Enumeration mgramEnum = null;
    private Enumeration typeEnum = null;

    final private IDRMgramFactory factory;

    IDRMgramEnumeration(
            IDRMgramFactory factory, 
            ISizedEnumeration pubSubDNRMgrams,
            ISizedEnumeration ptpDNRMgrams,
            List pubSubUGAMgrams,
            List ptpUGAMgrams) {
        this.factory = factory;
        types = new Vector();
        mgrams = new Vector();
        // Drains the source enumeration, so the caller's ISizedEnumeration is used up after
        // construction.
        while(pubSubDNRMgrams.hasMoreElements()){
            mgrams.add(pubSubDNRMgrams.nextElement());
            // The type byte is the bitwise OR of a domain mask (pub/sub or PTP) and a kind mask
            // (DNR or UGA).
            Byte b = new Byte((byte)(MgramConstants.MASK_PUBSUB_VAL | MgramConstants.MASK_DNR_VAL));
            types.add(b);
        }
        while(ptpDNRMgrams.hasMoreElements()){
            mgrams.add(ptpDNRMgrams.nextElement());
            Byte b = new Byte((byte)(MgramConstants.MASK_PTP_VAL | MgramConstants.MASK_DNR_VAL));
            types.add(b);
        }
        for (int i = 0; i < pubSubUGAMgrams.size(); i++) {
            mgrams.add(pubSubUGAMgrams.get(i));
            Byte b = new Byte((byte)(MgramConstants.MASK_PUBSUB_VAL | MgramConstants.MASK_UGA_VAL));
            types.add(b);
        }
        for (int i = 0; i < ptpUGAMgrams.size(); i++) {
            mgrams.add(ptpUGAMgrams.get(i));
            Byte b = new Byte((byte)(MgramConstants.MASK_PTP_VAL | MgramConstants.MASK_UGA_VAL));
            types.add(b);
        }
        // Both enumerations are created only once, so this object can be walked a single time.
        mgramEnum = mgrams.elements();
        typeEnum = types.elements();
    }
    
    /**
     * Counts all four sources together and does not shrink as elements are read.
     */
    public int size(){
        return mgrams.size();
    }

    public boolean hasMoreElements() {
        return mgramEnum.hasMoreElements();
    }

    public Object nextElement() {
        return mgramEnum.nextElement();
    }
    
    /**
     * Advances only the type cursor, so it must be called exactly once for each nextElement call
     * to keep the type matched to its mgram.
     */
    public Object nextElementType() {
        return typeEnum.nextElement();
    }
}
