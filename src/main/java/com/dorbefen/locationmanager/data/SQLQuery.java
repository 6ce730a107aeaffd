package com.dorbefen.locationmanager.data;

/** A window on the stored log: a time range (epoch ms, 0 open), an order (1 oldest first, -1 newest first), a limit (0 none). */
public class SQLQuery {
    public long start;
    public long end;
    public int order = 1;
    public int limit;

    /**
     * Starts with both ends open, oldest first and no limit; each setter returns this, so calls
     * chain.
     */
    public static SQLQuery create() { return new SQLQuery(); }

    public SQLQuery setStart(long start) { this.start = start; return this; }
    public SQLQuery setEnd(long end) { this.end = end; return this; }
    public SQLQuery setOrder(int order) { this.order = order; return this; }
    public SQLQuery setLimit(int limit) { this.limit = limit; return this; }
}
