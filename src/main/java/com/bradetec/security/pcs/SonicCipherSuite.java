package com.bradetec.security.pcs;

/**
 * The default cipher suite, used when the broker names none in the connect
 * handshake. It serves the settings held in AbstractCipherSuite's static
 * fields, and its messages are protected by the built-in protection.
 */
public class SonicCipherSuite extends AbstractCipherSuite
{
    private static final SonicCipherSuite instance = new SonicCipherSuite();

    private SonicCipherSuite()
    {
        super(QU_.split("/"), new String[] { WU_, String.valueOf(XU_), String.valueOf(TU_) }, TU_, yO_, XU_);
    }

    public static IPluggableCipherSuite getInstance()
    {
        return instance;
    }

    /**
     * @return Always true.
     */
    public boolean isSonicCipherSuite()
    {
        return true;
    }
}
