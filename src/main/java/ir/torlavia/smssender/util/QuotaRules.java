package ir.torlavia.smssender.util;

/**
 * The free plan's quota rules, free of Android so they hold wherever the count is kept.
 */
public final class QuotaRules {

    /** Messages a free account may send in all. */
    public static final int FREE_LIMIT = 50;

    private QuotaRules() {}

    /** Never negative. */
    public static int remaining(int used) {
        return Math.max(0, FREE_LIMIT - used);
    }

    public static boolean canReserve(int used) {
        return used < FREE_LIMIT;
    }

    /** The larger count wins, so neither the device nor the server can hand slots back. */
    public static int merge(int localUsed, int serverSent) {
        return Math.max(localUsed, serverSent);
    }
}
