package org.litepal;

import org.litepal.crud.DataHandler;

import java.util.List;

/**
 * Stand-in for LitePal's query builder (not served by any registry): runs the condition given to
 * LitePal.where on a model's table.
 */
public class FluentQuery {
    private final String[] conditions;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return DataHandler.query(modelClass, conditions, null);
    }

    public <T> T findFirst(Class<T> modelClass) {
        List<T> rows = DataHandler.query(modelClass, conditions, "1");
        return rows.isEmpty() ? null : rows.get(0);
    }
}
