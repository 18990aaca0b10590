package com.bradetec.security.pcs;

import progress.message.client.ESecurityGeneralException;
import progress.message.client.ErrorCodes;

/**
 * Raised when a cipher suite is not known or cannot be used.
 */
public class EInvalidCipherSuiteException extends ESecurityGeneralException
{
    public EInvalidCipherSuiteException(String msg)
    {
        // It carries its own error code, so it can be told apart from other security errors.
        super(ErrorCodes.ERROR_ID_EInvalidCipherSuiteException, msg);
    }
}
