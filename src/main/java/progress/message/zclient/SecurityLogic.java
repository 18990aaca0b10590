package progress.message.zclient;

/**
 * Bit logic of the security attribute byte that a secure mgram carries in its dynamic header.
 * <p>
 * The public attributes are the quality of protection of a subject: 0x01 digest (integrity),
 * 0x02 encryption (privacy). The private attributes add how the mgram is keyed: 0x04 set means a
 * per-message key (MKey), clear means the session key (SKey); 0x08 with a message key means only
 * the header is MACed.
 */
public final class SecurityLogic
{
    private static final byte DIGEST = 0x01;
    private static final byte ENCRYPT = 0x02;
    private static final byte PUBLIC_MASK = DIGEST | ENCRYPT;
    private static final byte MESSAGE_KEY = 0x04;
    /**
     * No method in this class sets this bit; it is only tested here.
     */
    private static final byte MAC_HEADER = 0x08;

    /**
     * Builds private attributes from public ones.
     *
     * @param keyMode 1 per-message key; 2 session key; 3 a reply; 4 an operation wrapping a message
     * @param pub the public attributes
     * @exception ESecurityInvalidLogistics if the key mode or the attributes are unknown
     */
    public static byte AttribsFromPublic(byte keyMode, byte pub)
    {
        if (keyMode < 1 || keyMode > 4 || (pub & ~PUBLIC_MASK) != 0)
            throw new ESecurityInvalidLogistics("key mode " + keyMode + ", attributes " + pub);
        // Only mode 1 sets the message-key bit. Mode 1 with 0x03 gives 0x07, while modes 2 to 4
        // return pub unchanged, for example 0x03.
        return (byte) (keyMode == 1 ? pub | MESSAGE_KEY : pub);
    }

    /**
     * Builds private attributes for the key mode from other private attributes, keeping their
     * protection.
     */
    public static byte AttribsFromPrivate(byte keyMode, byte priv)
    {
        // The key and header-MAC bits of priv are dropped before the attributes are rebuilt.
        return AttribsFromPublic(keyMode, getPubAttr(priv));
    }

    public static byte getPubAttr(byte priv)
    {
        return (byte) (priv & PUBLIC_MASK);
    }

    /**
     * @return the attributes of a secure header before any are set: no protection
     */
    public static byte getQueryAttribs()
    {
        return 0;
    }

    public static boolean isMKeyDigest(byte priv)
    {
        // Digest only: a message-keyed mgram that is also encrypted does not count.
        return (priv & MESSAGE_KEY) != 0 && (priv & PUBLIC_MASK) == DIGEST;
    }

    public static boolean isMKeyMacHeader(byte priv)
    {
        return (priv & MESSAGE_KEY) != 0 && (priv & MAC_HEADER) != 0;
    }

    public static boolean isSKeyDigest(byte priv)
    {
        // Unlike isMKeyDigest, encryption may be set as well.
        return (priv & MESSAGE_KEY) == 0 && (priv & DIGEST) != 0;
    }

    /**
     * True when the payload travels encrypted with the session key. A per-message encryption
     * without a header MAC also goes through the session key on this side.
     */
    public static boolean isSKeyEncryption(byte priv)
    {
        // For example, 0x06 (encryption with a message key) gives true, while 0x0E, which adds the
        // header MAC, gives false.
        return (priv & ENCRYPT) != 0 && !isMKeyMacHeader(priv);
    }

    public static void debugPrintPublic(byte pub)
    {
        SessionConfig.logln(describe(pub));
    }

    public static void debugPrintPrivate(byte priv)
    {
        SessionConfig.logln(describe(priv) + ((priv & MESSAGE_KEY) != 0 ? " message key" : " session key")
                            + ((priv & MAC_HEADER) != 0 ? " header mac" : ""));
    }

    private static String describe(byte attribs)
    {
        // Bits above the public ones are ignored here.
        if ((attribs & PUBLIC_MASK) == 0)
            return "none";
        // Digest alone leaves a trailing space, and both bits together give "digest encryption".
        return ((attribs & DIGEST) != 0 ? "digest " : "") + ((attribs & ENCRYPT) != 0 ? "encryption" : "");
    }
}
