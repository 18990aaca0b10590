package progress.message.zclient;

/**
 * An identity that a connection runs as.
 */
public interface Principal
{
    /**
     * @return the name of this identity
     */
    String getName();
}
