/*
 * Holds the failover state, local URL and redundant URLs of a connection. The no-argument
 * constructor leaves the state at 0 and both URL fields null. getLocalState returns the same field
 * as getState, and the URL array is stored as passed rather than copied.
 */
package progress.message.zclient;

/**
 * Failover state, local URL and redundant URLs of a connection.
 */
public class ConnectionFailoverStatus implements FailoverStatus
{
   private int state = 0;
   private String localURL = null;
   private String[] redundantURLs = null;

   public ConnectionFailoverStatus()
   { 
   }
   
   public ConnectionFailoverStatus(int state, String localURL, String[] redundantURLs)
   {
       this.state = state;
       this.localURL = localURL;
       this.redundantURLs = redundantURLs;
   }
   
   public void setRedundantURLs(String[] redundantURLs)
   {
   	   this.redundantURLs = redundantURLs;
   }
   
	public String[] getRedundantURLs()
	{
		return redundantURLs;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
	    this.state = state;
	}
	
	public int getLocalState()
	{
        return state;
	}

	public String getLocalURL()
	{
       return localURL;
	}
}
