package pl.fenrator.myfundpl20;

/**
 * Idle clock of one session: the last interaction as wall time and as elapsed time since boot.
 * The elapsed time is used while it is valid (set and not older than the boot), otherwise the wall
 * time. A clock built as (0, -1) has therefore already run out.
 */
final class SessionIdleTimeout {
    /** Five minutes without any interaction end the session. */
    static final long TIMEOUT = 5 * 60 * 1000L;

    long lastWall;
    long lastElapsed;

    SessionIdleTimeout(long lastWall, long lastElapsed) {
        this.lastWall = lastWall;
        this.lastElapsed = lastElapsed;
    }

    /**
     * Milliseconds left before the timeout, 0 once it has passed.
     */
    long remaining(long wall, long elapsed) {
        long idle = lastElapsed >= 0 && elapsed >= lastElapsed ? elapsed - lastElapsed : wall - lastWall;
        return Math.max(0L, TIMEOUT - idle);
    }

    /**
     * Records an interaction. Returns false, leaving the clock as it was, when the timeout has
     * already passed.
     */
    boolean interact(long wall, long elapsed) {
        if (remaining(wall, elapsed) == 0L) {
            return false;
        }
        lastWall = wall;
        lastElapsed = elapsed;
        return true;
    }
}
