// Stand-in for the host platform's database access: global ids from a counter.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {
    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    /**
     * The first id is 100001, and the count starts again on every run. The platform's global ids
     * stay unique across runs.
     */
    public static long genGlobalLongId() {
        return NEXT_ID.incrementAndGet();
    }
}
