package progress.message.zclient;

import java.util.Hashtable;

/**
 * The channels registered on one broker socket, by registration id (see
 * Connection.registrationIdOf).
 */
class ConnectionRegistry
{
    /**
     * Hashtable: a null id or connection throws, and a repeated id replaces the earlier channel.
     */
    private Hashtable connections = new Hashtable();

    void register(Connection connection, Object id)
    {
        connections.put(id, connection);
    }
}
