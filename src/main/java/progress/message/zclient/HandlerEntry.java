package progress.message.zclient;

/**
 * A message handler and corresponding client message handler.
 *
 * Note that this class is not thread safe; synchronization must be
 * supplied by the caller.
 */
final class HandlerEntry implements ISubjectMatchObject
{
  private MessageHandler  handler;
  private IMessageHandler clientHandler;

  /**
   * This queue reference is taken once, at construction, and deliver always uses it.
   */
  private MessageHandlerQueue messageQueue;

  /** The number of times this item is in the subscription table. */
  private int refCount;

  /** The last tracking number for which a message was delivered. This is
   * used to prevent the same message from being delivered twice. */
  private int lastTracking;

  HandlerEntry( MessageHandler handler, IMessageHandler clientHandler )
  {
    this.handler       = handler;
    this.clientHandler = clientHandler;
    
    this.messageQueue = handler.getMessageQueue();
  }

  MessageHandler getHandler()
  {
    return handler;
  }

  IMessageHandler getClientHandler()
  {
    return clientHandler;
  }

  /**
   * Increment the number of times this entry is in the subscription table.
   *
   * @return  the new number of references.
   */
  int incrementRef()
  {
    return ++refCount;
  }

  /**
   * Decrement the number of times this entry is in the subscription table.
   *
   * @return  the new number of references.
   */
  int decrementRef()
  {
    return --refCount;
  }

  /**
   * Only the last delivered tracking number is remembered, so only a consecutive repeat is
   * suppressed. Because lastTracking starts at 0, tracking 0 is never delivered by a new entry.
   */
  void deliverIfChanged( Envelope envelope, int tracking )
  {
    if ( tracking != this.lastTracking )
    {
      deliver( envelope );

      // This is updated only after deliver returns. If deliver throws, the same tracking number
      // can be delivered again.
      this.lastTracking = tracking;
    }
  }

  void deliver( Envelope envelope )
  {
    boolean guaranteed = this.handler.isGuaranteed();

    // A non-guaranteed handler does not get a guaranteed message
    // that is a successor.
    if ( !guaranteed
        && envelope.isGuaranteedMessage()
        && envelope.isSuccessor() )
    {
      return;
    }

    // Note in the envelope that a handler has started on it.
    envelope.handlerStarted( guaranteed );

    // A synchronous handler gets the message right away; otherwise
    // it is queued for the handler.
    if ( this.handler.isSynchronous() )
    {
      this.handler.deliverToClient( envelope, this.clientHandler );
    }
    else
    {
      this.messageQueue.addElement( envelope, this.clientHandler );
    }
  }

  // Entries are equal when both handlers are equal.
  //
  public boolean equals( Object other )
  {
    if ( !(other instanceof HandlerEntry) )
      return false;

    final HandlerEntry entry = (HandlerEntry)other;

    // refCount and lastTracking do not take part in equality.
    return (entry.handler.equals( this.handler )
        && entry.clientHandler.equals( this.clientHandler ));
  }

  // Implement ISubjectMatchObject.
  //
  public final void prefixMatch( SearchResults results )
  {
  }

  public final void doneMatch( SearchResults results, boolean more )
  {
  }

  public final boolean localEffect()
  {
    return true;
  }
}
