package progress.message.zclient;

/**
 * Receives the debug events of an object whose callback flag is set.
 * Implementations are loaded by class name and need a public no-arg constructor.
 */
public interface IDebugCallback
{
    /**
     * The group and the id name the event; the data goes with it.
     */
    public void callback(String group, int id, Object data);
}
