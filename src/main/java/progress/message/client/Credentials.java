package progress.message.client;

import progress.message.zclient.Principal;

/**
 * The login a connection presents to the broker: the user name and its
 * password. The login service handed to the connection is not used by
 * this client.
 */
public class Credentials implements Principal
{
    private String name;
    private String password;

    /**
     * The loginSPI argument is never stored. Name and password are kept as given, with no null
     * check, so either getter may return null.
     */
    public Credentials(String name, String password, Object loginSPI)
    {
        this.name = name;
        this.password = password;
    }

    public String getName()
    {
        return name;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * @return the password as a login service transformed it, or null when
     *         the plain password is to be used. No login service of this
     *         client transforms passwords, so the plain one is always used.
     */
    public byte[] getTransformedPassword()
    {
        return null;
    }
}
