package progress.message.zclient;

/**
 * A message handler to deal with replies, delivered to the waiting job
 * found by the reply tracking number.
 */
class ReplyMessageHandler implements IMessageHandler
{
  public void handleMessage( Session session, Envelope envelope )
  {
    // A message without a reply tracking number is dropped through ENoTrackingNum.
    try
    {
      // must be a reply
      if ( !envelope.isReply() )
        return;
      // If we have a reply tracking, then deliver the message to the corresponding
      // ResponseWaiter.
      // use this to convert signed to unsigned.
      Connection connection = session.getConnection();
      // For example, a reply tracking of -1 becomes 4294967295, matching the unsigned job key.
      long replyTrackingNum = ((long)envelope.getReplyTracking()) & 0xFFFFFFFFL;
      // don't care if the job is null, we'll drop it.
      Job job = connection.getJob( replyTrackingNum );
      // A ResponseWaiter takes one reply, so it is removed. A Solicitation stays in the table to
      // receive further replies.
      if ( job instanceof ResponseWaiter )
      {
        // remove the job from the table and deliver it
        connection.removeJob( replyTrackingNum );
        ((ResponseWaiter)job).setEnvelope( envelope );
      }
      else if ( job instanceof Solicitation )
      {
        // note that we don't actually remove this job from the table.
        ((Solicitation)job).deliver( envelope );
      }
    }
    catch ( ENoTrackingNum enotrack )
    {
      // drop the message on the floor
    }
  }
}
