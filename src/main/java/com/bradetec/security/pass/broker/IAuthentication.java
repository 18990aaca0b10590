package com.bradetec.security.pass.broker;

/**
 * The broker's authentication service, as the handshake holds it.
 */
public interface IAuthentication
{
}
