package progress.message.zclient;

/**
 * Immutable pairing of subject expression and target handler.
 */
final class SubjectBinding 
{
   private String name;
   private HandlerEntry target;

   /**
    * Constructor is package protected.
    */
   SubjectBinding(String name, HandlerEntry target) 
   {
      this.name = name;
      this.target = target;
   }

   /**
    * Get the expression name.
    * @return the name text
    */
   String getName() { return name; }

   /**
    * Get the handler associated with this entry
    * @return the handler entry
    */
   HandlerEntry getTarget() { return target; }

   /**
    * Tests for equality.
    * @return true if and only if name and target are both the same
    */
   public boolean equals(Object obj) 
   {
      // Both fields are compared with equals, so this binding's name and target must not be null.
      if (!(obj instanceof SubjectBinding)) return false;
      SubjectBinding that = (SubjectBinding)obj;
      return that.name.equals(name) && that.target.equals(target);
   }
}
