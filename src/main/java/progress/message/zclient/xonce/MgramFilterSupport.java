package progress.message.zclient.xonce;

import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.broker.Config;
import progress.message.msg.IMgram;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.SessionConfig;

/**
 * Provide mgram filter services for those classes that are instrumented
 * to support them.
 */
public class MgramFilterSupport {
    

    /**
     * mgram send/receive filters
     */
    private static MgramFilter filters[] = null;

    static {
        
        // Read once at class initialisation; later changes to the property are not seen.
        String filterProperty = null;

        // filters are provided via the broker configuration (in the broker)
        // or via system properties (in clients); multiple filters are
        // separated by '#'.

        if(SessionConfig.IN_BROKER) filterProperty = Config.getProperty("DEBUG_FILTERS");
        else filterProperty = System.getProperty("SonicMQ.DEBUG_FILTERS");

        // no initialization stuff if we aren't filtering.
        if(filterProperty != null) {
            Vector filterStrings = new Vector();
            // Each '#'-separated segment becomes one filter; empty segments are skipped by
            // StringTokenizer.
            StringTokenizer filtTok = new StringTokenizer(filterProperty,"#");
            while(filtTok.hasMoreTokens())
                filterStrings.add(new MgramFilter(filtTok.nextToken()));
        

            // With no property the array is empty, so match returns no actions without evaluating
            // any filter.
            filters = new MgramFilter[filterStrings.size()];
            filterStrings.toArray(filters);
        } else filters = new MgramFilter[0];

    }


    /**
     * Provide a match operation that can be called to
     * return any actions that ought to be triggered
     * for the specified connection/mgram data.
     */
    public static String[] match(String caller, // allow this to be null
                                 BaseConnection bconn,
                                 IMgram msg)
    {
        String actionToks[] = null;
        // The first filter with a non-empty result wins and later filters are not evaluated, so
        // their countdowns do not advance; {"pass"} also counts as a result and stops the scan.
        for(int i=0;i<filters.length;i++) 
        {
            actionToks = filters[i].match(caller,bconn,msg);
            if(actionToks != null && actionToks.length > 0) return actionToks;
        }
        
        // Always an array, never null, so callers can iterate without checking.
        return new String[0]; 
    }
    

}
