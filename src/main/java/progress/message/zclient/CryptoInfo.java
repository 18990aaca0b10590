package progress.message.zclient;

/**
 * A small class to wrap the info required for encrypt/decrypt 
 * of one message.
 * 
 */
public final class CryptoInfo {
    
    /**
     * Holds the caller's array, not a copy. offset and messageLength describe the message within
     * it.
     */
    private byte[] buffer = null;
    private int offset   = 0;
    private int messageLength = 0;
    private int encryptionLength = 0;
    /**
     * false until setEncryptEnd is called.
     */
    private boolean encryptEnd; 
    /**
     * -1 until setPad is called.
     */
    private int pad = -1;
    
    /**
     * Constructor for CryptoInfo 
     */
    public CryptoInfo(byte[] b, int off, int msgLen) {
        buffer = b;
        offset = off;
        messageLength = msgLen;
    }
    
    /**
     * Returns the byte array for this encrypt/decrypt message
     */
    public byte[] getBuffer(){
        return buffer;
    }
    
    /**
     * Sets the byte array for this encrypt/decrypt message
     */
    public final void setBuffer(byte[] b, int off, int msgLen){
        // Replaces buffer, offset and length together. pad, encryptEnd and encryptionLength keep
        // their values.
        buffer = b;
        offset = off;
        messageLength = msgLen;
    }
    
    /**
     * Returns the offset 
     */
    public int getOffset(){
        return offset;
    }
    
    /**
     * Sets the offset 
     */
    public void setOffset(int off){
        // Changes only the offset. messageLength is not adjusted.
        offset = off;
    }
    
    /**
     * Get the messageLength; 
     */
    public int getMessageLength(){
        return messageLength;
    }
    
    /**
     * Sets the messageLength; 
     */
    public void setMessageLength(int length){
        messageLength = length;
    }
    
    /**
     * sets the pad value 
     */
    public void setPad(int p){
        pad = p;
    }
    
    /**
     * gets the pad value 
     */
    public int getPad(){
        return pad;
    }
    
    /**
     * sets the encryptEnd boolean value 
     */
    public void setEncryptEnd( boolean b) {
        encryptEnd = b;
    }
    
    /**
     * gets the encryptEnd boolean value 
     */
    public boolean isEncryptEnd() {
        return encryptEnd;
    }
    
    /**
     * sets the encryptionLength value 
     */
    public void setEncryptionLength(int aEncryptionLength) {
        encryptionLength = aEncryptionLength;
    }
    
    /**
     * gets the encryptionLength value 
     */
    public int getEncryptionLength() {
        return encryptionLength;
    }
    
    /**
     * Compare this CryptoInfo to the passed one
     */
    public boolean equals(CryptoInfo other) {
        throw new UnsupportedOperationException("Method equals() not yet implemented.");
    }
    
}
