package ir.torlavia.smssender.exception;

/**
 * A CSV could not be loaded. res_id is the string resource that explains why; getCause() is the
 * exception behind it, if any.
 */
public class DataLoadFailed extends Exception {
    public final int res_id;

    public DataLoadFailed(int res_id) {
        this(res_id, null);
    }

    public DataLoadFailed(int res_id, Exception cause) {
        super(cause);
        this.res_id = res_id;
    }
}
