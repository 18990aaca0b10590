package progress.message.zclient;

/**
 * A simple object that contains a ClientSender, the enabled status
 * of that ClientSender, and a long value kept with it.
 */
class SenderStatus {
    boolean enabled;
    long value;
    /**
     * The sender is fixed at construction. The enabled flag and value are package-visible fields
     * and can also be written directly.
     */
    private final ClientSender sender;

    SenderStatus(ClientSender sender, boolean enabled, long value) {
        this.sender = sender;
        this.enabled = enabled;
        this.value = value;
    }

    void setEnabled(boolean enabled) { this.enabled = enabled; }
    boolean isEnabled() { return this.enabled; }

    void setValue(long value) { this.value = value; }
    long getValue() { return this.value; }
}
