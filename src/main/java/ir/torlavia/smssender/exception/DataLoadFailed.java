package ir.torlavia.smssender.exception;

/**
 * A CSV could not be loaded. res_id is the string resource that explains why; e is the cause,
 * if any.
 */
public class DataLoadFailed extends Exception {
    public final int res_id;
    public final Exception e;

    public DataLoadFailed(int res_id) {
        this(res_id, null);
    }

    public DataLoadFailed(int res_id, Exception e) {
        super(e);
        this.res_id = res_id;
        this.e = e;
    }
}
