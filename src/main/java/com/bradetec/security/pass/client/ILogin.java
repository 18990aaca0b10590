package com.bradetec.security.pass.client;

/**
 * A login service handed to a connection in its "login_spi_object" property.
 */
public interface ILogin
{
    /**
     * @return the object that transforms the password for the broker
     */
    Object getLoginSPI();
}
