package pl.fenrator.myfundpl20;

/**
 * The last portfolio data loaded (null until one load succeeds), when that load succeeded (wall
 * clock and elapsed time since boot), and whether the latest refresh failed.
 */
record PortfolioRefreshState<T>(T snapshot, long lastSuccessWallTime, long lastSuccessElapsed, boolean failed) {
    boolean hasFailed() {
        return failed;
    }

    /** Data is stale once older than the refresh interval; an interval of 0 (no refresh) never is. */
    boolean isStale(long nowElapsed, long intervalMinutes) {
        return snapshot != null && intervalMinutes > 0 && nowElapsed - lastSuccessElapsed > intervalMinutes * 60_000L;
    }
}
