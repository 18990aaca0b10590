package progress.message.zclient.xonce;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.Connection;

/**
 * Mgram Filters are specified via properties.  A set of filters
 * is evaluated by the instrumented points of the ZCLIENT
 * transport layer.  Each filter decides whether or not its
 * actions are triggered for a given mgram.
 * <p>
 * A filter string has four sections delimited by semicolons:
 * properties, passcount, firecount and action.
 * <p>
 * Example filter triggers:
 * <ul>
 * <li><code>type:QUEUE_NORMAL;passcount:3;;action:QUEUE_RECV</code>
 * <li><code>successor:true;passcount:1;;action:SUCCESSOR_RECV</code>
 * </ul>
 * The filter system returns actions when specific rules match
 * method tap calls.  It uses IMgram's available internal data as
 * well as some standardized formatted data like the application
 * id of the connection.
 * <p>
 * <b>Filter Rules</b>
 * <p>
 * Rules are given as comma delimited <code>name:value</code> properties.
 * <ul>
 * <li><code>type</code> mgram type names, delimited by '|'
 * <li><code>caller</code> caller of the mgram send or receive
 * <li><code>appid</code> application id of monitored process
 * <li><code>inrecovery</code> whether or not the link is in the
 * recovery state
 * <li><code>subject</code> the subject filtered for
 * <li><code>successor</code> filter for successor.  Set to true or false.
 * </ul>
 * The remaining sections:
 * <ul>
 * <li><code>passcount</code> number of matching mgrams per firing of
 * the action (allows you to specify that 1 out of every n occurrences
 * triggers the action)
 * <li><code>firecount</code> maximum number of times the action fires
 * <li><code>action</code> action tokens returned in case of match
 * </ul>
 */
public class MgramFilter 
{


    /**
     * Number of matching mgrams per firing of the action
     */
    private int passcount = 1;

    /**
     * Current passcount
     */
    private int countdown = 1;

    /**
     * number of times we fire.  A value of <code>-1</code> indicates
     * infinite firings.
     */
    private int fireLimit = -1;
    private int firings = 0;

    private String callerFilter = null;
    private String appIdFilter = null;
    private String inRecoveryFilter = null;
    private String subjectFilter = null;
    private String successorFilter = null;
    
    private Hashtable properties = new Hashtable();
    private HashSet typeFilter = null; // null means - 'no filter'

    /**
     * Parsed action tokens
     */
    private String actionTokens[] = null;
    private String noMatchResult[] = null;
    private String passResult[] = new String[] {"pass"};


    

    /**
     * A filter is essentially a set of properties
     * used to trigger the filter:
     * <p>
     * <ul>
     * <li> type=<i>mode</i> (defaults to all)
     * <li> successor=<i>true|false</i> filter for successor status
     * <li> appid=<i>applicationId</i>  (filter for this application id)
     * <li> passcount=<i>m</i> (fire every m times hit)
     * <li> action=<i>action tokens</i>
     * </ul>
     */
    public MgramFilter(String propertyString)
    {

        // Delimiters come back as tokens so nextField can tell an empty section (";;") from a
        // missing one.
        StringTokenizer propStrTok = new StringTokenizer(propertyString,";",true);

        parseProperties(nextField(propStrTok,";"));
        parsePasscount(nextField(propStrTok,";"));
        parseFirecount(nextField(propStrTok,";"));
        parseAction(nextField(propStrTok,";"));

    }

    /**
     * Return the next field in the tokenizer stream.
     * If none exists, then return an empty string.
     * Used to cleanly parse the filter string,
     * especially if the semicolon is missing.
     */
    String nextField(StringTokenizer tok, String delim)
    {
        // Trace for "a;;b": successive calls return "a", "", "b", then "" once the tokens run out,
        // so a missing trailing section reads as empty.
        if(!tok.hasMoreTokens()) return "";

        String field = (String) tok.nextToken(delim);
        // The token is the delimiter itself, so the section was empty; that delimiter is consumed
        // here, and the next section is still read in order.
        if(field.equals(delim)) return "";

        // strip delim                        
        if(tok.hasMoreTokens()) 
            tok.nextToken(delim); // skip the ';'

        return field;
    }

    /**
     * Parse a list of comma delimited <prop-name>:<prop-value> properties.
     */
    private void parseProperties(String props)
    {
        StringTokenizer tok = new StringTokenizer(props,",");

        String propstr = null;
        String propname = null;
        String propval = null;
        int pos = -1;

        while(tok.hasMoreTokens()) {
            propstr = tok.nextToken();
            pos = propstr.indexOf(":");
            // Later duplicates of a name overwrite earlier ones in the table.
            if(pos == -1) continue; // ignore malformed properties
            
            propname = propstr.substring(0,pos);
            // Only the first ':' splits the pair, so a value may itself contain ':'.
            propval = propstr.substring(pos + 1);

            properties.put(propname,propval);
        }
        

        callerFilter = (String) properties.get("caller");
        subjectFilter = (String) properties.get("subject");
        appIdFilter = (String) properties.get("appid");
        inRecoveryFilter = (String) properties.get("inrecovery");

        String typeFilterStr = (String) properties.get("type");
        if(typeFilterStr != null) 
        {
            typeFilter = new HashSet();
            // Names must match MgramTrace.typeToString output exactly, e.g. "QUEUE_NORMAL".
            StringTokenizer typeTok = new StringTokenizer(typeFilterStr,"|");
            while(typeTok.hasMoreTokens())
            {
                String type = typeTok.nextToken();
                typeFilter.add(type);
            }
        }

        successorFilter = (String) properties.get("successor");

    }

    /**
     * <code>passcount:<amount>;</code>
     */
    private void parsePasscount(String prop)
    {
        final String key = "passcount:";
        int pos = prop.indexOf(key);
        if(pos == -1) return;
        prop = prop.substring(pos + key.length());
        // A value that does not parse, e.g. "3x", keeps the default passcount of 1; countdown is
        // reset with it so the first cycle uses the new count.
        try { passcount = Integer.parseInt(prop); countdown = passcount; } catch(Exception e) {}
    }

    /**
     * <code>firecount:<amount></code>
     */
    private void parseFirecount(String prop)
    {
        final String key = "firecount:";
        int pos = prop.indexOf(key);
        if(pos == -1) return;
        prop = prop.substring(pos + key.length());
        // An unparsable value keeps fireLimit at -1, which means unlimited firings.
        try { fireLimit = Integer.parseInt(prop); firings = 0; } catch(Exception e) {}
    }

    /**
     * Format: action:<action tokens delimited by commas>.
     */
    private void parseAction(String prop)
    {

        final String key = "action:";
        int pos = prop.indexOf(key);
        // With no action key, actionTokens stays null, so a full match returns null and
        // MgramFilterSupport treats it as no action.
        if(pos == -1) return;
        prop = prop.substring(pos + key.length());

        // actions are delimited by commas
        if(prop == null) return;
        
        StringTokenizer actTok = new StringTokenizer(prop,",");

        Vector actions = new Vector();
        while(actTok.hasMoreTokens()) 
            actions.add(actTok.nextToken());            

        actionTokens = new String[actions.size()];
        actions.toArray(actionTokens);

    }
        

    private boolean matchesType(IMgram msg)
    {
        
        if(typeFilter == null) return true;
        
        // otherwise, only trigger for the messages of the
        // specified type
        String typeName = MgramTrace.typeToString(msg.getType());
        return typeFilter.contains(typeName);

    }

    /**
     * Perform mgram property filtering,
     * and return the set of filter actions
     * that ought to be triggered as processing of this filter.
     */
    public String[] match(String caller,
                          BaseConnection bconn,
                          IMgram msg)
    {
        

        boolean matches = true;

        // Once the limit is reached the filter never matches again, and later checks are skipped.
        if(fireLimit != -1 && firings >= fireLimit) matches = false;
        if(matches) matches = matchesType(msg);
        if(matches && inRecoveryFilter != null)
            matches = Boolean.valueOf(inRecoveryFilter).booleanValue() == ((Connection) bconn).inRecoveryState();
        if(matches && subjectFilter != null) {
            String subject = MgramTrace.getSubject(msg);
            // Subject, appid and caller filters are substring tests, not equality; a null value
            // never matches.
            if(subject == null || subject.indexOf(subjectFilter) == -1)
                matches = false;
        }
        if(matches && appIdFilter != null) {
            String applicationId = MgramTrace.getApplicationId(bconn,msg);
            if(applicationId == null || applicationId.indexOf(appIdFilter) == -1)
                matches = false;
        }
        if(matches && callerFilter != null) {
            if(caller == null || caller.indexOf(callerFilter) == -1)
                matches = false;
        }
        if(matches && successorFilter != null) 
            if(msg.isSuccessor() != (new Boolean(successorFilter)).booleanValue())
                matches = false;


        // noMatchResult is always null.
        if(!matches) return noMatchResult; // this return is used by the super-method to identify
                                           // non-matches.

        if(passcount <= 0) return actionTokens;

        // With passcount 3, the first two matches return {"pass"}, the third returns the actions,
        // counts a firing and resets countdown to 3.
        countdown--;
        if(countdown == 0) {
            firings++;
            countdown = passcount;
            return actionTokens;
        } else return passResult;
        

    }

    public int getCountdown() { return countdown; }
    public int getPasscount() { return passcount; }
    public int getFirings() { return firings; }





}
