// Stand-in for xUtils 2's DbUtils: stores model objects in SQLite tables made from their fields.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DbUtils {

    private static final Map<Class<?>, TableInfo> TABLES = new ConcurrentHashMap<Class<?>, TableInfo>();

    private final SQLiteDatabase database;
    private final Set<String> createdTables = Collections.synchronizedSet(new HashSet<String>());

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * This stub makes a new DbUtils on each call. The library keeps one instance per database name
     * and also takes a version and an upgrade listener, which this stub lacks.
     */
    public static DbUtils create(Context context, String dbName) {
        return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return findAll(Selector.from(entityType));
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        // This stub creates the table when it does not exist and then returns an empty list,
        // whereas the library's findAll returns null for a missing table.
        TableInfo table = table(selector.getEntityType());
        List<T> result = new ArrayList<T>();
        try {
            Cursor cursor = database.rawQuery("SELECT * FROM \"" + table.name + "\"" + selector.toClauses(true),
                    selector.getArgs());
            try {
                while (cursor.moveToNext()) {
                    result.add((T) table.read(cursor));
                }
            } finally {
                cursor.close();
            }
        } catch (SQLException e) {
            throw new DbException(e);
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        }
        return result;
    }

    public <T> T findFirst(Class<T> entityType) throws DbException {
        return findFirst(Selector.from(entityType));
    }

    public <T> T findFirst(Selector selector) throws DbException {
        List<T> list = findAll(selector.limit(1));
        return list.isEmpty() ? null : list.get(0);
    }

    public long count(Class<?> entityType) throws DbException {
        return count(Selector.from(entityType));
    }

    public long count(Selector selector) throws DbException {
        TableInfo table = table(selector.getEntityType());
        try {
            Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM \"" + table.name + "\"" + selector.toClauses(false),
                    selector.getArgs());
            try {
                return cursor.moveToFirst() ? cursor.getLong(0) : 0;
            } finally {
                cursor.close();
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void save(Object entity) throws DbException {
        TableInfo table = table(entity.getClass());
        try {
            long rowId = database.insertOrThrow(table.name, null, table.values(entity));
            // Writes the new row id back into the entity. In the library, plain save leaves the id
            // alone and only saveBindingId does this.
            table.setId(entity, rowId);
        } catch (SQLException e) {
            throw new DbException(e);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    /** Replaces the row with the object's id, or inserts a new row when the id is not set. */
    public void saveOrUpdate(Object entity) throws DbException {
        TableInfo table = table(entity.getClass());
        try {
            if (table.getId(entity) == null) {
                save(entity);
            } else {
                database.insertWithOnConflict(table.name, null, table.values(entity), SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (SQLException e) {
            throw new DbException(e);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    public void delete(Object entity) throws DbException {
        if (entity == null) {
            return;
        }
        try {
            deleteById(entity.getClass(), table(entity.getClass()).getId(entity));
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    public void deleteAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                delete(entity);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void deleteById(Class<?> entityType, Object idValue) throws DbException {
        TableInfo table = table(entityType);
        if (table.id == null) {
            throw new DbException(entityType.getName() + " has no id field");
        }
        if (idValue == null) {
            return;
        }
        try {
            database.delete(table.name, "\"id\"=?", new String[]{String.valueOf(idValue)});
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /** The table of a model class, created in the database on first use. */
    private TableInfo table(Class<?> entityType) throws DbException {
        TableInfo table = TABLES.get(entityType);
        if (table == null) {
            table = new TableInfo(entityType);
            TABLES.put(entityType, table);
        }
        if (!createdTables.contains(table.name)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table.name).append("\" (");
            if (table.id != null) {
                sql.append("\"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
            }
            for (Field field : table.columns) {
                sql.append(sql.charAt(sql.length() - 1) == '(' ? "" : ", ")
                        .append('"').append(field.getName()).append("\" ").append(sqlType(field.getType()));
            }
            try {
                database.execSQL(sql.append(')').toString());
            } catch (SQLException e) {
                throw new DbException(e);
            }
            createdTables.add(table.name);
        }
        return table;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == boolean.class || type == Boolean.class
                || type == Date.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        return null;
    }

    private static final class TableInfo {
        final String name;
        final Constructor<?> constructor;
        Field id;
        final List<Field> columns = new ArrayList<Field>();

        TableInfo(Class<?> entityType) throws DbException {
            Table table = entityType.getAnnotation(Table.class);
            name = table != null && table.name().length() > 0 ? table.name() : entityType.getSimpleName();
            try {
                constructor = entityType.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new DbException(e);
            }
            for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || field.getAnnotation(Transient.class) != null || sqlType(field.getType()) == null) {
                        continue;
                    }
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    // Only a field named id with an int or long type becomes the key here, whereas
                    // the library also accepts an _id field or a field marked with its Id
                    // annotation.
                    if (id == null && field.getName().equals("id") && (type == int.class || type == Integer.class
                            || type == long.class || type == Long.class)) {
                        id = field;
                    } else {
                        columns.add(field);
                    }
                }
            }
        }

        /** The id value, or null when it is not set (null or 0). */
        Object getId(Object entity) throws IllegalAccessException {
            Object value = id == null ? null : id.get(entity);
            return value == null || ((Number) value).longValue() == 0 ? null : value;
        }

        void setId(Object entity, long rowId) throws IllegalAccessException {
            if (id == null) {
                return;
            }
            Class<?> type = id.getType();
            if (type == int.class || type == Integer.class) {
                id.set(entity, (int) rowId);
            } else {
                id.set(entity, rowId);
            }
        }

        ContentValues values(Object entity) throws IllegalAccessException {
            ContentValues values = new ContentValues();
            Object idValue = getId(entity);
            if (idValue != null) {
                values.put("id", ((Number) idValue).longValue());
            }
            for (Field field : columns) {
                Object value = field.get(entity);
                String column = field.getName();
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof String) {
                    values.put(column, (String) value);
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(column, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(column, ((Number) value).longValue());
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Date) {
                    values.put(column, ((Date) value).getTime());
                } else {
                    values.put(column, (byte[]) value);
                }
            }
            return values;
        }

        Object read(Cursor cursor) throws ReflectiveOperationException {
            Object entity = constructor.newInstance();
            if (id != null) {
                int index = cursor.getColumnIndex("id");
                if (index >= 0) {
                    setId(entity, cursor.getLong(index));
                }
            }
            for (Field field : columns) {
                int index = cursor.getColumnIndex(field.getName());
                if (index < 0) {
                    continue;
                }
                Class<?> type = field.getType();
                if (cursor.isNull(index)) {
                    if (!type.isPrimitive()) {
                        field.set(entity, null);
                    }
                } else if (type == String.class) {
                    field.set(entity, cursor.getString(index));
                } else if (type == int.class || type == Integer.class) {
                    field.set(entity, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(entity, cursor.getLong(index));
                } else if (type == short.class || type == Short.class) {
                    field.set(entity, cursor.getShort(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(entity, cursor.getInt(index) != 0);
                } else if (type == float.class || type == Float.class) {
                    field.set(entity, cursor.getFloat(index));
                } else if (type == double.class || type == Double.class) {
                    field.set(entity, cursor.getDouble(index));
                } else if (type == Date.class) {
                    field.set(entity, new Date(cursor.getLong(index)));
                } else {
                    field.set(entity, cursor.getBlob(index));
                }
            }
            return entity;
        }
    }
}
