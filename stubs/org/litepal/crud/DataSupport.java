// LitePal stand-in (not the LitePal library): a small object-relational layer on
// android.database.sqlite. Each subclass is a table named after the class; its String and
// integer instance fields are the columns, and the field "id" holds the row id.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalApplication;
import org.litepal.annotation.Column;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSupport {

    /**
     * The database name is fixed in this stub, unlike LitePal, which takes it from litepal.xml.
     */
    private static final String DB_NAME = "litepal.db";

    /** Row id of this object, 0 until it is saved or read by a finder. */
    private long baseObjId;

    public static <T> T findFirst(Class<T> modelClass) {
        List<T> list = query(modelClass, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null, null);
    }

    /** conditions[0] is the where clause, the rest are the values of its "?" placeholders. */
    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase db = open(modelClass);
        try {
            return db.delete(modelClass.getSimpleName(), clause(conditions), args(conditions));
        } finally {
            db.close();
        }
    }

    /** Inserts this object, or updates its own row once it is saved; false on a constraint failure. */
    public boolean save() {
        SQLiteDatabase db = open(getClass());
        try {
            ContentValues values = values(false);
            if (baseObjId > 0) {
                return db.update(getClass().getSimpleName(), values, "id = ?",
                        new String[]{String.valueOf(baseObjId)}) > 0;
            }
            long id = db.insert(getClass().getSimpleName(), null, values);
            if (id == -1) {
                return false;
            }
            setId(this, id);
            return true;
        } catch (SQLiteConstraintException e) {
            return false;
        } finally {
            db.close();
        }
    }

    /** Writes the fields that hold no default value (null or 0) into row id; returns the row count. */
    public int update(long id) {
        ContentValues values = values(true);
        if (values.size() == 0) {
            return 0;
        }
        SQLiteDatabase db = open(getClass());
        try {
            return db.update(getClass().getSimpleName(), values, "id = ?", new String[]{String.valueOf(id)});
        } catch (SQLiteConstraintException e) {
            return 0;
        } finally {
            db.close();
        }
    }

    static <T> List<T> query(Class<T> modelClass, String[] conditions, String limit) {
        List<T> list = new ArrayList<>();
        SQLiteDatabase db = open(modelClass);
        try (Cursor cursor = db.query(modelClass.getSimpleName(), null, clause(conditions), args(conditions),
                null, null, "id", limit)) {
            while (cursor.moveToNext()) {
                T model = modelClass.getDeclaredConstructor().newInstance();
                for (Field field : columns(modelClass)) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (!cursor.isNull(index)) {
                        field.set(model, field.getType() == String.class ? cursor.getString(index)
                                : field.getType() == long.class || field.getType() == Long.class
                                ? (Object) cursor.getLong(index) : (Object) cursor.getInt(index));
                    }
                }
                setId((DataSupport) model, cursor.getLong(cursor.getColumnIndex("id")));
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
        return list;
    }

    private ContentValues values(boolean changedOnly) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                Object value = field.get(this);
                // When saving a new row, this stub stores a numeric field holding 0 as SQL NULL,
                // while LitePal writes the 0, so a where clause such as "age = 0" finds no such
                // row here.
                if (value == null || value instanceof Number && ((Number) value).longValue() == 0) {
                    if (!changedOnly) {
                        values.putNull(field.getName());
                    }
                } else if (value instanceof String) {
                    values.put(field.getName(), (String) value);
                } else {
                    values.put(field.getName(), ((Number) value).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /** Opens the database and creates the model's table when it is missing. */
    private static SQLiteDatabase open(Class<?> modelClass) {
        // Every call in this stub opens and closes its own connection and creates the table on
        // demand, unlike LitePal, which keeps one shared database whose tables it builds from the
        // litepal.xml mapping.
        SQLiteDatabase db = LitePalApplication.getContext().openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        StringBuilder sql = new StringBuilder("create table if not exists " + modelClass.getSimpleName()
                + " (id integer primary key");
        for (Field field : columns(modelClass)) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(field.getName()).append(field.getType() == String.class ? " text" : " integer")
                    .append(column != null && column.unique() ? " unique" : "");
        }
        db.execSQL(sql.append(")").toString());
        return db;
    }

    /** The model's String and integer instance fields, other than id. */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != DataSupport.class && c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Class<?> type = field.getType();
                if (!Modifier.isStatic(field.getModifiers()) && !field.getName().equals("id")
                        && Arrays.asList(String.class, int.class, Integer.class, long.class, Long.class).contains(type)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static void setId(DataSupport model, long id) {
        model.baseObjId = id;
        for (Class<?> c = model.getClass(); c != DataSupport.class && c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("id");
                field.setAccessible(true);
                if (field.getType() == long.class) {
                    field.setLong(model, id);
                } else {
                    field.setInt(model, (int) id);
                }
                return;
            } catch (NoSuchFieldException | IllegalAccessException ignored) {
                // the id field is declared further up, or the model has none
            }
        }
    }

    private static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null
                : Arrays.copyOfRange(conditions, 1, conditions.length);
    }
}
