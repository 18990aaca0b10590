package progress.message.zclient;

/**
 * <P><B>Purpose:</B>Container class for Session Version. Gives the client user
 * a way to query for the version.
 *
 **/
public final class Version {

    /////////////////////
    // Fields
    /////////////////////
    /**
     * Session protocol version.
     */
    static final byte SESSION_VER  =25;

    /**
     *  Actual java client version number. Just to keep track of major upgrades.
     */
   final static short MAJOR_VERSION = 5;

    /**
     * Minor version of the Java Client.
     */
   final static byte MINOR_VERSION   = 0;

    /**
     * Build number of the release of Java Client.
     */
    final static int   BUILD_NUMBER   = 800;

    /**
     * Release name, used for aliasing other identifiers
     */
    static String     RELEASE_NAME    = "5.0.1";
    /**
     * Absolute broker database version.
     */
    final static int ABS_BROKER_DB_VERSION  = ((500001));
    /**
     * Incremental db version for broker.
     */
    final static int REL_BROKER_DB_VERSION  = 0;

    //////////////
    // Entry
    //////////////
    public static void main( String[] args ) {
        System.out.println( "MAJOR_VERSION="+MAJOR_VERSION );
        // This prints a fixed text, not the MINOR_VERSION field.
        System.out.println( "MINOR_VERSION=0.1" );
        System.out.println( "BUILD_NUMBER="+BUILD_NUMBER );
    }

    //////////////
    // Accessors
    //////////////

    /**
     * Gets the major version number
     * @return short the major version number as an short
     */
    public static short getMajorVersion()  {
        // The accessors return literals rather than the fields above, so both must be changed
        // together.
        return( 5 );
    }

    /**
     * Gets the minor version number
     * @return byte the minor version number
     */
    public static byte getMinorVersion() {
        return( 0 );
    }

    /**
     * Gets the build number
     * @return int the build number
     */
    public static int getBuildNumber() {
       return (  800 );
    }

    /**
     * Gets the release name
     * @return String the release name
     */
    public static String getReleaseName() {
        return  RELEASE_NAME;
    }
}
