package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Stand-in for LitePal's storage layer (not served by any registry): maps model classes to tables
 * of the database "litepal.db" by reflection over their fields, and runs the statements. Condition
 * values are bound as parameters.
 */
public final class DataHandler {
    private static SQLiteDatabase database;
    private static final Set<Class<?>> tables = new HashSet<>();

    private DataHandler() {
    }

    public static <T> List<T> query(Class<T> modelClass, String[] conditions, String limit) {
        // Rows always come back ordered by id, because "id" is passed as the ORDER BY; LitePal's
        // own find adds no ordering unless order() is called on the query.
        Cursor cursor = database(modelClass).query(table(modelClass), null, where(conditions),
                args(conditions), null, null, "id", limit);
        List<T> rows = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                rows.add(read(modelClass, cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    public static int delete(Class<?> modelClass, String[] conditions) {
        return database(modelClass).delete(table(modelClass), where(conditions), args(conditions));
    }

    static long insert(LitePalSupport model) {
        long id = database(model.getClass()).insert(table(model.getClass()), null, values(model, null));
        Field idField = idField(model.getClass());
        if (id > 0 && idField != null) {
            set(idField, model, id);
        }
        return id;
    }

    /** Writes the model's fields; with skipDefaults, as LitePal's update/updateAll, only those that differ from a new instance's. */
    static int update(LitePalSupport model, String[] conditions, boolean skipDefaults) {
        ContentValues values = values(model, skipDefaults ? create(model.getClass()) : null);
        return values.size() == 0 ? 0 : database(model.getClass()).update(table(model.getClass()), values,
                where(conditions), args(conditions));
    }

    private static String where(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null
                : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.ROOT);
    }

    private static String column(Field field) {
        return field.getName().toLowerCase(Locale.ROOT);
    }

    /** The persisted fields: every instance field of the model's own classes, id included. */
    private static List<Field> fields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                        && sqlType(field.getType()) != null) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Field idField(Class<?> modelClass) {
        for (Field field : fields(modelClass)) {
            if (column(field).equals("id")) {
                return field;
            }
        }
        return null;
    }

    /**
     * Only these Java types get a column. A field of any other type, such as java.util.Date, which
     * LitePal itself stores, is left out of the table and is never saved or read.
     */
    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        return null;
    }

    private static synchronized SQLiteDatabase database(Class<?> modelClass) {
        if (database == null) {
            // The file name is fixed here, while LitePal reads the database name, version and
            // mapped classes from litepal.xml.
            database = LitePalApplication.getContext().openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        }
        // Each class's table is made once per process with CREATE TABLE IF NOT EXISTS, so a table
        // that already exists keeps its columns and a field added to the model later gets none.
        // LitePal instead alters its tables when the version in litepal.xml goes up.
        if (tables.add(modelClass)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(modelClass))
                    .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : fields(modelClass)) {
                if (!column(field).equals("id")) {
                    sql.append(", \"").append(column(field)).append("\" ").append(sqlType(field.getType()));
                }
            }
            database.execSQL(sql.append(')').toString());
        }
        return database;
    }

    private static ContentValues values(Object model, Object defaults) {
        ContentValues values = new ContentValues();
        for (Field field : fields(model.getClass())) {
            Object value = get(field, model);
            if (column(field).equals("id") || defaults != null && Objects.equals(value, get(field, defaults))) {
                continue;
            }
            if (value == null) {
                values.putNull(column(field));
            } else if (value instanceof Boolean) {
                values.put(column(field), (Boolean) value ? 1 : 0);
            } else if (value instanceof Float || value instanceof Double) {
                values.put(column(field), ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                values.put(column(field), ((Number) value).longValue());
            } else {
                values.put(column(field), value.toString());
            }
        }
        return values;
    }

    private static <T> T create(Class<T> modelClass) {
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("LitePal model needs a no-argument constructor: " + modelClass, e);
        }
    }

    private static <T> T read(Class<T> modelClass, Cursor cursor) {
        T model = create(modelClass);
        for (Field field : fields(modelClass)) {
            int index = cursor.getColumnIndex(column(field));
            if (index < 0 || cursor.isNull(index) && field.getType().isPrimitive()) {
                continue;
            }
            Class<?> type = field.getType();
            Object value;
            if (cursor.isNull(index)) {
                value = null;
            } else if (type == String.class) {
                value = cursor.getString(index);
            } else if (type == float.class || type == Float.class) {
                value = cursor.getFloat(index);
            } else if (type == double.class || type == Double.class) {
                value = cursor.getDouble(index);
            } else if (type == int.class || type == Integer.class) {
                value = cursor.getInt(index);
            } else if (type == short.class || type == Short.class) {
                value = cursor.getShort(index);
            } else if (type == boolean.class || type == Boolean.class) {
                value = cursor.getInt(index) != 0;
            } else {
                value = cursor.getLong(index);
            }
            set(field, model, value);
        }
        if (model instanceof LitePalSupport) {
            ((LitePalSupport) model).baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        }
        return model;
    }

    private static Object get(Field field, Object model) {
        try {
            return field.get(model);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object model, Object value) {
        try {
            if (value instanceof Long && (field.getType() == int.class || field.getType() == Integer.class)) {
                value = ((Long) value).intValue();
            }
            field.set(model, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
