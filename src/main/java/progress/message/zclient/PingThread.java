package progress.message.zclient;

import progress.message.client.EInterrupted;
import progress.message.client.ETimeout;
import progress.message.msg.MgramFactory;
import progress.message.util.ArrayUtil;

/** 
 * PingThread checks the heartbeat.
 * Once the specified heartbeat interval expires, a Ping request is sent to broker.
 */
class PingThread implements Runnable {
  final private ClientSender sender; 

  boolean debug = false;
  boolean running = true;
  Thread thread = null;

  SenderStatus pingSettings = null ; // the heartbeat/ping settings

  /**
   * constructor for PingThread
   * @param sender the ClientSender instance
   * @param pingSettings  the ping settings, holding the ping/heartbeat interval
   * @param tName the name to use for this thread
   */
  PingThread( ClientSender sender, SenderStatus pingSettings,
      String tName ) {
    this.sender = sender;
    this.pingSettings = pingSettings;
    thread = new Thread( this, tName );
    thread.setDaemon( true );
    thread.start(); // run this class as a thread
  }

  /**
   * the run() method contains the logic for checking the heart beat of the broker connection
   * by sending periodic Ping requests to the broker
   * after the heartbeat interval elapses
   */
  public void run() {
    if( debug ) System.out.println( "starting the ping thread ..." ) ;
    // Only the first connection of the sender takes the ping job and its response.
    Connection conn = ((ConnectionInfo)sender.connections.elementAt( 0 )).getConnection();
    sender.connectionContext.getClientListener().setPingState( true ) ;

    try {
      // The loop ends when shutdown clears running or the sender has no connections left.
      while ( running && sender.connections.size() != 0 ) {
        long startTime  ;
        // The lock is held while a ping is outstanding and is released by wait(). The sleep
        // between pings happens outside the lock.
        synchronized( pingSettings ) {
          // wait until enabled
          while( !pingSettings.isEnabled() ) {
            pingSettings.wait() ;
          }
          if( debug ) System.out.println( "pinging the broker" ) ;
          // must be enabled
          long pingTrackingNum = conn.genPubTrackingNum() ;
          if( debug ) System.out.println( "ping tracking number is " + pingTrackingNum ) ;
          Publication pub = new Publication( conn, null ) ;
          conn.addJob( pingTrackingNum, pub ) ;
          byte[] payload = new byte[8] ;
          ArrayUtil.writeLong( payload, 0, pingTrackingNum ) ;
          // The kill flag is cleared before sending. A timeout then runs cleanup only if nothing
          // else requested a kill while this ping was pending.
          sender.killRequested = false;
          sender.send( MgramFactory.getMgramFactory().buildPingRequest( payload, 0 ) );
          if( debug ) System.out.println( "waiting for ping response from the broker" ) ;
          // This is the time the next ping is due, one interval after sending. With a 5000 ms
          // interval and a response after 1200 ms, the thread sleeps about 3800 ms.
          startTime = System.currentTimeMillis() + pingSettings.getValue() ; 
          try {
            pub.joinMillis( pingSettings.getValue() ) ;
            if( debug ) System.out.println( "received ping response from the broker" ) ;
          }
          catch ( ETimeout te ) {
            if( debug ) System.out.println( "ping request timed out after "+ pingSettings.getValue() + " milliseconds" ) ;
            // no retry: a single missed ping kills the connection
            if( !sender.killRequested ) {
              sender.cleanupChannels() ;
              Thread.currentThread().stop();
            }
          }
          catch( EInterrupted ex ) {
            // The unanswered ping is removed from the job table before the run is ended by
            // InterruptedException.
            conn.removeJob( pingTrackingNum ) ;
            throw new InterruptedException() ;
          }
          catch ( Exception e ) {
            if( debug ) {
              e.printStackTrace() ;
            }
          }
        }
        long sleepTime = startTime - System.currentTimeMillis() ;
        if( sleepTime > 0 ) {
          Thread.sleep( sleepTime ) ;
        }
      }
    }
    catch ( InterruptedException e ) {
      // finish the run
    }
    finally {
      // The ping state is cleared on every exit, including interruption and thread stop.
      sender.connectionContext.getClientListener().setPingState( false ) ;
    }
  } // end run()

  /**
   * shuts down the thread
   */
  void shutdown() {
    // The interrupt wakes a pending wait, join or sleep. Clearing running stops the loop at its
    // next check.
    running = false ;
    thread.interrupt() ;
  }
}
