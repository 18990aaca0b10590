package progress.message.zclient;

/**
 * Quencher that passes the minimum enqueue priority on to a ConnectionInfo.
 */
class InfoQuencher implements IQuencher 
{
   private final ConnectionInfo info;

   InfoQuencher(ConnectionInfo info) {
      this.info = info;
   }

   /**
    * Forwards the level unchanged; nothing is kept here.
    */
   public void setMinEnqueuePriority(int level) {
      info.setMinEnqueuePriority(level);
   }
}
