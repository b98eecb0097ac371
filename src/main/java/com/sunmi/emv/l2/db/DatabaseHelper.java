/*
 * Builds the SQLite schema from annotated entity classes: onCreate runs one generated create
 * statement per table, each with an autoincrement _id and one text column per DBColumn field.
 * Table rebuild helpers rename a table to a _temp copy, recreate it, copy the shared columns
 * across and drop the copy. A sqlite_master lookup answers whether a table exists. onUpgrade only
 * logs the old and new versions.
 */
package com.sunmi.emv.l2.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sunmi.emv.l2.db.table.AID;
import com.sunmi.emv.l2.db.table.CAPK;
import com.sunmi.emv.l2.db.table.DRL;
import com.sunmi.emv.l2.db.table.KeyValue;
import com.sunmi.emv.l2.db.table.TermParam;
import com.sunmi.emv.l2.utils.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";
    //数据库名
    private static final String DB_NAME = "sunmiemvl2.db";
    //数据库版本
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs only when the database file is new; if one statement throws a SQLException, it is
     * printed and the remaining create statements are skipped.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {

            db.execSQL(getCreateTableSQL(AID.class));
            db.execSQL(getCreateTableSQL(CAPK.class));
            db.execSQL(getCreateTableSQL(DRL.class));
            db.execSQL(getCreateTableSQL(TermParam.class));
            db.execSQL(getCreateTableSQL(KeyValue.class));

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * No schema change happens here, so a version bump leaves existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.e(TAG,"升级数据库，oldVersion:"+oldVersion+",newVersion:"+newVersion);
    }

    /**
     * Order matters: the old table is renamed first so the new one can take its name, and data is
     * copied before the temporary table is dropped.
     */
    private void upgradeAIDTable(SQLiteDatabase db) {

        db.execSQL("alter table AID rename to AID_temp");

        db.execSQL(getCreateTableSQL(AID.class));

        db.execSQL(getCopyDataSQL(db, AID.class));

        db.execSQL("drop table AID_temp");
    }

    private void upgradeTermParamTable(SQLiteDatabase db) {

        db.execSQL("alter table TermParam rename to TermParam_temp");

        db.execSQL(getCreateTableSQL(TermParam.class));

        db.execSQL(getCopyDataSQL(db, TermParam.class));

        db.execSQL("drop table TermParam_temp");
    }

    /**
     * Produces "insert into X(c1,c2) select c1,c2 from X_temp", where X is the class's simple name
     * and the list is the shared set from getCopyColumns.
     */
    private String getCopyDataSQL(SQLiteDatabase db, Class<?> tableCls) {
        if (!tableCls.isAnnotationPresent(DBTable.class)) {
            throw new IllegalArgumentException("tableCls must has DBTable annotation");
        }

        String columns = getCopyColumns(db, tableCls);

        StringBuilder sb = new StringBuilder();
        sb.append("insert into ");
        sb.append(tableCls.getSimpleName());
        sb.append("(");
        sb.append(columns);
        sb.append(")");
        sb.append(" select ");
        sb.append(columns);
        sb.append(" from ");
        sb.append(tableCls.getSimpleName());
        sb.append("_temp");

        return sb.toString();
    }

    /**
     * Keeps, in declaration order, only the field names that also exist in the _temp table, so the
     * copy never selects a missing column and columns absent from the old table are left NULL.
     * Example: fields [a,b,c] and temp columns [a,c,d] give "a,c".
     */
    private String getCopyColumns(SQLiteDatabase db, Class<?> tableCls) {

        List<String> curColumns = new ArrayList<String>();
        for (Field f : tableCls.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            if (!f.isAnnotationPresent(DBColumn.class)) {
                continue;
            }
            curColumns.add(f.getName());
        }

        List<String> tmpColumns = getTableColumnName(db, tableCls.getSimpleName() + "_temp");

        // 取交集
        curColumns.retainAll(tmpColumns);

        StringBuilder sb = new StringBuilder();
        for (String columnName : curColumns) {
            sb.append(columnName);
            sb.append(",");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Example: DBTable value T with DBColumn fields x and y yields "create table T (_id integer
     * primary key autoincrement,x text,y text)". deleteCharAt drops the trailing comma; with no
     * columns it drops the comma after the _id definition.
     */
    private String getCreateTableSQL(Class<?> tableCls) {
        if (!tableCls.isAnnotationPresent(DBTable.class)) {
            throw new IllegalArgumentException("tableCls must has DBTable annotation");
        }
        //反射获取标注了@DBColumn的字段
        Field[] fields = tableCls.getDeclaredFields();
        StringBuilder sb = new StringBuilder();
        sb.append("create table ");
        sb.append(tableCls.getAnnotation(DBTable.class).value());
        sb.append(" (_id integer primary key autoincrement,");

        for (Field f : fields) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            if (!f.isAnnotationPresent(DBColumn.class)) {
                continue;
            }
            sb.append(f.getAnnotation(DBColumn.class).value());
            sb.append(" text,");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");

        return sb.toString();
    }

    private String getDropTableSQL(Class<?> tableCls) {
        if (!tableCls.isAnnotationPresent(DBTable.class)) {
            throw new IllegalArgumentException("tableCls must has DBTable annotation");
        }
        return "drop table if exists " + tableCls.getSimpleName();
    }

    /**
     * 检查表是否存在
     */
    static boolean checkTableExists(SQLiteDatabase db, Class<?> tableCls) {
        return checkTableExists(db, tableCls.getSimpleName());
    }

    /**
     * count(*) returns one row, so the result is true only when sqlite_master lists a table of
     * exactly that name.
     */
    static boolean checkTableExists(SQLiteDatabase db, String tableName) {
        String sql = "select count(*) from sqlite_master where type='table' and name= ?";
        Cursor cursor = db.rawQuery(sql, new String[]{tableName});
        if (cursor == null) {
            return false;
        }

        try {
            if (cursor.moveToNext()) {
                return cursor.getInt(0) > 0;
            }
        } finally {
            cursor.close();
        }

        return false;
    }

    private List<String> getTableColumnName(SQLiteDatabase db, String tableName) {
        List<String> list = new ArrayList<>();
        String sql = "pragma table_info(" + tableName + ")";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor == null) {
            return list;
        }

        try {
            String name = null;
            while (cursor.moveToNext()) {
                int index = cursor.getColumnIndex("name");
                name = cursor.getString(index);
                list.add(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return list;
    }
}
