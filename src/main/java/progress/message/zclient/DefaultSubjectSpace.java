package progress.message.zclient;

/**
 * The default subject space.
 */
final class DefaultSubjectSpace extends SubjectSpace {

   public DefaultSubjectSpace() {
      super(500);
   }

}
