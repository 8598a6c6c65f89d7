package ir.torlavia.smssender.data;

/**
 * Lifecycle of one message row.
 */
public enum MessageState {
    /**
     * Reordering these constants changes their ordinal() values.
     */
    PENDING,
    WAITING,
    SUBMITTED,
    SENT,
    FAILED,
    PAUSED
}
