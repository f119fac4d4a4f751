package com.alnolia.anime.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the public @Column fields of one record class in its table. With a maxCount
 * above 0 the table keeps at most that many rows: an insert drops the least recently updated ones.
 */
public abstract class BaseDao<T extends BaseRecord> {

    protected DatabaseHelper databaseHelper;
    protected String tableName;
    private final Class<T> clazz;
    /**
     * 0 or less means no limit on rows.
     */
    private final int maxCount;

    public BaseDao(Context context, Class<T> clazz) {
        this(context, clazz, 0);
    }

    /**
     * The context is not needed: the helper is the one DatabaseHelper.init made.
     */
    public BaseDao(Context context, Class<T> clazz, int maxCount) {
        // DatabaseHelper.init must have run before any DAO is made.
        this.databaseHelper = DatabaseHelper.getInstance();
        this.clazz = clazz;
        this.maxCount = maxCount;
        this.tableName = BaseRecord.getTableName(clazz);
    }

    private SQLiteDatabase getDatabase() {
        return databaseHelper.getWritableDatabase();
    }

    public long insert(T record) {
        return insert(record, null);
    }

    /**
     * Inserts into db, or the helper's database when db is null; returns the new row id or -1.
     */
    public long insert(T record, SQLiteDatabase db) {
        if (db == null) {
            db = getDatabase();
        }
        // Both times are set to now, so an insert replaces any createdAt the record already had.
        record.createdAt = record.updatedAt = System.currentTimeMillis();
        long id = db.insert(tableName, null, toValues(record));
        if (id != -1 && maxCount > 0) {
            // The trim runs only after a successful insert, on the same db and so inside any
            // transaction the caller began. It keeps the maxCount newest rows by updated_at, then
            // _id. With maxCount 20 and 21 rows, one row goes, the oldest.
            db.execSQL("DELETE FROM " + tableName + " WHERE _id NOT IN (SELECT _id FROM " + tableName
                    + " ORDER BY updated_at DESC, _id DESC LIMIT ?)", new Object[]{maxCount});
        }
        return id;
    }

    /**
     * Writes every column of the record's row and refreshes its update time.
     */
    public int update(T record) {
        // A fresh updatedAt moves the row to the front of queryAll and the trim's order.
        record.updatedAt = System.currentTimeMillis();
        // created_at is written from the record too, so a record not read from the table
        // overwrites it. Returns 0 when no row has that id.
        return getDatabase().update(tableName, toValues(record), "_id = ?",
                new String[]{String.valueOf(record.id)});
    }

    /**
     * The first row whose column equals the value, or null.
     */
    public T findBy(String column, String value) {
        // The column name is quoted in backticks and the value bound as an argument; "1" limits
        // the result to one row.
        Cursor cursor = getDatabase().query(tableName, null, "`" + column + "` = ?",
                new String[]{value}, null, null, null, "1");
        try {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public int deleteBy(String column, String value) {
        return getDatabase().delete(tableName, "`" + column + "` = ?", new String[]{value});
    }

    public Cursor query(String selection, String[] selectionArgs, String groupBy, String having,
                        String orderBy) {
        // The caller closes the returned cursor.
        return getDatabase().query(tableName, null, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * Every row, the most recently updated first.
     */
    public List<T> queryAll() {
        // _id breaks ties between rows updated in the same millisecond.
        return toList(query(null, null, null, null, "`updated_at` DESC, _id DESC"));
    }

    /**
     * Reads and closes the cursor.
     */
    protected List<T> toList(Cursor cursor) {
        List<T> list = new ArrayList<T>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private int count() {
        return (int) DatabaseUtils.queryNumEntries(getDatabase(), tableName);
    }

    /**
     * Only a table with a maxCount can be full.
     */
    public boolean isFull() {
        // Counts the table on every call.
        return maxCount > 0 && count() >= maxCount;
    }

    /**
     * Pair with endTransaction in a finally block; without setTransactionSuccessful the work is
     * rolled back.
     */
    public void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        getDatabase().endTransaction();
    }

    private ContentValues toValues(T record) {
        ContentValues values = new ContentValues();
        try {
            // getFields returns public fields only, inherited ones included, so a non-public
            // @Column field is never stored.
            for (Field field : clazz.getFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) {
                    continue;
                }
                String name = DatabaseHelper.getColumnName(field, column);
                // _id is left to the database on insert and never changed by update.
                if ("_id".equals(name)) {
                    continue;
                }
                name = "`" + name + "`"; // quoted as in the table's SQL (MovieUpdateInfo has `update`)
                Class<?> type = field.getType();
                if (type == int.class) {
                    values.put(name, field.getInt(record));
                } else if (type == long.class) {
                    values.put(name, field.getLong(record));
                } else if (type == float.class) {
                    values.put(name, field.getFloat(record));
                } else if (type == double.class) {
                    values.put(name, field.getDouble(record));
                } else if (type == boolean.class) {
                    // Booleans are stored as 1 or 0 and read back as nonzero.
                    values.put(name, field.getBoolean(record) ? 1 : 0);
                } else {
                    // Other types are stored as their toString text, and fromCursor sets them back
                    // as a String, so only String fields survive the round trip.
                    Object value = field.get(record);
                    values.put(name, value == null ? null : value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private T fromCursor(Cursor cursor) {
        try {
            // The record class needs a public no-argument constructor.
            T record = clazz.newInstance();
            for (Field field : clazz.getFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) {
                    continue;
                }
                // A column the cursor lacks leaves the field at its default.
                int index = cursor.getColumnIndex(DatabaseHelper.getColumnName(field, column));
                if (index < 0) {
                    continue;
                }
                Class<?> type = field.getType();
                if (type == int.class) {
                    field.setInt(record, cursor.getInt(index));
                } else if (type == long.class) {
                    field.setLong(record, cursor.getLong(index));
                } else if (type == float.class) {
                    field.setFloat(record, cursor.getFloat(index));
                } else if (type == double.class) {
                    field.setDouble(record, cursor.getDouble(index));
                } else if (type == boolean.class) {
                    field.setBoolean(record, cursor.getInt(index) != 0);
                } else {
                    // A NULL column gives a null field.
                    field.set(record, cursor.getString(index));
                }
            }
            return record;
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
