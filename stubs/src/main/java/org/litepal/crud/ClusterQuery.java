// Stand-in for the LitePal library (org.litepal): only what this app calls.
package org.litepal.crud;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.crud.async.FindExecutor;
import org.litepal.crud.async.FindMultiExecutor;
import org.litepal.tablemanager.Connector;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ClusterQuery {
    private final String[] conditions;

    ClusterQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return query(modelClass, false);
    }

    /** The first matching row, or null when none matches. */
    public <T> T findFirst(Class<T> modelClass) {
        List<T> rows = query(modelClass, true);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public <T> FindMultiExecutor findAsync(final Class<T> modelClass) {
        return new FindMultiExecutor(() -> find(modelClass));
    }

    public <T> FindExecutor findFirstAsync(final Class<T> modelClass) {
        return new FindExecutor(() -> findFirst(modelClass));
    }

    private <T> List<T> query(Class<T> modelClass, boolean firstOnly) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ")
                .append(modelClass.getSimpleName().toLowerCase(Locale.ROOT));
        String[] args = null;
        if (conditions != null && conditions.length > 0) {
            sql.append(" WHERE ").append(conditions[0]);
            args = Arrays.copyOfRange(conditions, 1, conditions.length);
        }
        if (firstOnly) sql.append(" LIMIT 1");
        List<T> rows = new ArrayList<>();
        synchronized (Connector.class) {
            SQLiteDatabase db = Connector.getDatabase();
            if (db == null) return rows;
            try (Cursor cursor = db.rawQuery(sql.toString(), args)) {
                while (cursor.moveToNext()) rows.add(toModel(modelClass, cursor));
            }
        }
        return rows;
    }

    /** Builds the model through the constructor whose parameters are its instance fields, in order. */
    private static <T> T toModel(Class<T> modelClass, Cursor cursor) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) fields.add(field);
        }
        Class<?>[] types = new Class<?>[fields.size()];
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = fields.get(i).getType();
            values[i] = readColumn(cursor, cursor.getColumnIndex(fields.get(i).getName()), types[i]);
        }
        try {
            // This needs a declared constructor whose parameter types match the instance fields in
            // declaration order. LitePal itself picks the constructor with the fewest parameters,
            // passes it default values, and then sets each field from its column by reflection.
            Constructor<T> constructor = modelClass.getDeclaredConstructor(types);
            constructor.setAccessible(true);
            return constructor.newInstance(values);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + modelClass.getName() + " from a row", e);
        }
    }

    private static Object readColumn(Cursor cursor, int index, Class<?> type) {
        if (index < 0 || cursor.isNull(index)) {
            if (type.isPrimitive()) return Array.get(Array.newInstance(type, 1), 0);
            return type == String.class ? "" : null;
        }
        if (type == String.class) return cursor.getString(index);
        if (type == int.class || type == Integer.class) return cursor.getInt(index);
        if (type == long.class || type == Long.class) return cursor.getLong(index);
        if (type == boolean.class || type == Boolean.class) return cursor.getInt(index) != 0;
        if (type == float.class || type == Float.class) return cursor.getFloat(index);
        if (type == double.class || type == Double.class) return cursor.getDouble(index);
        if (type == byte[].class) return cursor.getBlob(index);
        throw new IllegalStateException("Unsupported column type " + type.getName());
    }
}
