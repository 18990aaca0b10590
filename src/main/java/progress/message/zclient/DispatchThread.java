/*
 * Runs a session's dispatch loop, calling the handler's doNextWorkItem for one session index until
 * the thread is interrupted, the handler throws InterruptedException, or, inside a broker, the
 * broker is exiting.
 */
package progress.message.zclient;

final class DispatchThread extends DebugThread
{
  private MessageHandler handler;

  private static int threadCount = 0;

  int sessionIndex;

  public DispatchThread( MessageHandler handler, int sessionIndex, String name )
  {
    // The name joins a shared running count, the session index and the given name, for example
    // "SessionMessageProcessor (3) 2: orders".
    super( "SessionMessageProcessor "
        + "(" + (++threadCount) + ") "
        + sessionIndex + ": " + name );
    this.handler = handler;
    this.sessionIndex = sessionIndex;
  }

  public void threadMain()
  {
    if ( DEBUG )
      debug( "starting" );
    if ( SessionConfig.DEBUG )
    {
      System.out.println( "handler = " + handler );
      System.out.println( "message box = " + handler.getMessageQueue() );
    }

    while ( !Thread.interrupted() )
    {
      try
      {
        handler.doNextWorkItem( sessionIndex );

        // The yield should allow other threads to run.
        Thread.yield();
      }
      catch ( InterruptedException exception )
      {
        return;
      }

      // Checked after each work item, so a broker shutdown stops the loop once the current item
      // finishes.
      if ( SessionConfig.IN_BROKER && SessionConfig.BROKER_EXITING )
      {
        break;
      }
    }
  }
}
