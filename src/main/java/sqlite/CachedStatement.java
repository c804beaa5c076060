/*
 * Holds a SQL string and typed argument values so they can be replayed onto a
 * SupportSQLiteProgram, and recycles instances through a static pool keyed by capacity. Callers
 * acquire a statement for an argument count and bind values into 1-based slots. bindTo then copies
 * slots 1 through that count onto the real program, and release returns the statement to the pool;
 * close does not return it.
 */
package sqlite;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

public class CachedStatement implements SupportSQLiteQuery, SupportSQLiteProgram {
    /**
     * Keyed by capacity, so releasing a second statement of the same capacity replaces the first
     * one in the pool. Access is guarded by synchronizing on the map itself.
     */
    static final TreeMap<Integer, CachedStatement> pool = new TreeMap<>();
    // Binding type of each argument slot
    private static final int NULL = 1;
    private static final int INTEGER = 2;
    private static final int FLOAT = 3;
    private static final int TEXT = 4;
    private static final int BLOB = 5;
    final int capacity;

    private final int[] types;
    final long[] longs;
    final double[] doubles;
    final String[] strings;
    final byte[][] blobs;
    private volatile String sql;
    int lastIndex;


    private CachedStatement(int capacity) {
        this.capacity = capacity;
        // Each array has one extra slot because binding indices start at 1, and slot 0 stays
        // unused.
        types = new int[capacity + 1];
        longs = new long[capacity + 1];
        doubles = new double[capacity + 1];
        strings = new String[capacity + 1];
        blobs = new byte[capacity + 1][];
    }

    public static CachedStatement acquire(String sql, int argCount) {
        synchronized (pool) {
            // Takes the smallest pooled statement that is at least as large as needed. For
            // example, with capacities 2, 5 and 8 pooled, an argCount of 3 gets the capacity-5
            // statement, which then leaves the pool.
            Map.Entry<Integer, CachedStatement> nearest = pool.ceilingEntry(argCount);
            if (nearest != null) {
                Integer key = nearest.getKey();
                pool.remove(key);
                CachedStatement cached = nearest.getValue();
                cached.init(sql, argCount);
                return cached;
            }
        }
        // Built outside the lock, since nothing shared is touched here.
        CachedStatement cachedStatement = new CachedStatement(argCount);
        cachedStatement.init(sql, argCount);
        return cachedStatement;
    }

    private static void trimPool() {
        // Once the pool holds more than 15 entries, it is cut to 10 by dropping the largest
        // capacities first, so 16 entries lose 6.
        if (pool.size() > 15) {
            int toBeRemoved = pool.size() - 10;
            Iterator<Integer> iterator = pool.descendingKeySet().iterator();
            while (toBeRemoved-- > 0) {
                iterator.next();
                iterator.remove();
            }
        }
    }

    @Override
    public void bindLong(int index, long value) {
        types[index] = INTEGER;
        longs[index] = value;
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        types[index] = BLOB;
        blobs[index] = value;
    }

    public void release() {
        synchronized (pool) {
            pool.put(capacity, this);
            trimPool();
        }
    }

    @Override
    public void bindNull(int index) {
        types[index] = NULL;
    }

    @Override
    public void bindTo(SupportSQLiteProgram statement) {
        // Slots with type 0, never bound since the arrays were created, match no case and are
        // skipped.
        for (int index = 1; index <= lastIndex; index++) {
            switch (types[index]) {
                case NULL:
                    statement.bindNull(index);
                    break;
                case INTEGER:
                    statement.bindLong(index, longs[index]);
                    break;
                case FLOAT:
                    statement.bindDouble(index, doubles[index]);
                    break;
                case BLOB:
                    statement.bindBlob(index, blobs[index]);
                    break;
                case TEXT:
                    statement.bindString(index, strings[index]);
                    break;
            }
        }
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public void close() {
        // NO OP
    }

    @Override
    public void bindString(int index, String value) {
        types[index] = TEXT;
        strings[index] = value;
    }

    /**
     * The second argument is the argument count. It becomes lastIndex, the upper bound used by
     * bindTo and getArgCount.
     */
    void init(String sql, int index) {
        this.sql = sql;
        lastIndex = index;
    }

    @Override
    public void bindDouble(int index, double value) {
        types[index] = FLOAT;
        doubles[index] = value;
    }

    @Override
    public int getArgCount() {
        return lastIndex;
    }

    /**
     * Every slot is bound as NULL afterwards, and the text and blob values are let go.
     */
    @Override
    public void clearBindings() {
        Arrays.fill(types, NULL);
        Arrays.fill(strings, null);
        Arrays.fill(blobs, null);
    }


}
