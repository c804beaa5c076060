package org.litepal;

import org.litepal.crud.DataHandler;

import java.util.List;

/**
 * Stand-in for LitePal's entry point (org.litepal.guolindev:core, not served by any registry):
 * queries and deletes on the tables of LitePalSupport models, in Android's SQLite.
 */
public class LitePal {

    /**
     * @param conditions a SQL condition with ? placeholders, then one value for each placeholder
     */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return DataHandler.query(modelClass, new String[0], null);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return DataHandler.delete(modelClass, conditions);
    }
}
