package progress.message.zclient;

/**
 * Failover state, local URL and redundant URLs of a connection.
 */
public class ConnectionFailoverStatus implements FailoverStatus
{
   private static int state = 0;
   private static String localURL = null;
   private static String[] redundantURLs = null;

   public ConnectionFailoverStatus()
   { 
   }
   
   public ConnectionFailoverStatus(int state, String localURL, String[] redundantURLs)
   {
       ConnectionFailoverStatus.state = state;
       ConnectionFailoverStatus.localURL = localURL;
       ConnectionFailoverStatus.redundantURLs = redundantURLs;
   }
   
   public void setRedundantURLs(String[] redundantURLs)
   {
   	   ConnectionFailoverStatus.redundantURLs = redundantURLs;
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
	    ConnectionFailoverStatus.state = state;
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
