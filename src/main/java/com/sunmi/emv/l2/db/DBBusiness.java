/*
 * Gives the app one shared writable SQLite handle and maps rows to and from annotated entity
 * classes by reflection. Each public query, insert, update or delete goes through a private
 * helper. That helper reads the class's DBTable value as the table name and its non-static
 * DBColumn fields as text columns. Map conditions become an AND of column=? terms with bound
 * arguments. Insert-or-update counts the rows matching the condition, inserts when there are none
 * and otherwise updates them; the list variants run this inside one transaction.
 */
package com.sunmi.emv.l2.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.sunmi.api.utils.CollectionUtil;
import com.sunmi.emv.l2.db.table.AID;
import com.sunmi.emv.l2.db.table.CAPK;
import com.sunmi.emv.l2.db.table.DRL;
import com.sunmi.emv.l2.db.table.KeyValue;
import com.sunmi.emv.l2.db.table.TermParam;
import com.sunmi.emv.l2.tuple.Tuple;
import com.sunmi.emv.l2.tuple.TupleUtil;
import com.sunmi.emv.l2.utils.ContextUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DBBusiness {

    /**
     * Opened once in the constructor and kept for the singleton's lifetime; every method here runs
     * against it, and getDatabase hands out this same handle.
     */
    private final SQLiteDatabase db;

    private DBBusiness() {
        DatabaseHelper dbHelper = new DatabaseHelper(ContextUtil.getContext());
        // On API 28 and later, full synchronous mode is requested through open params, set here
        // before the first open below so they take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SQLiteDatabase.OpenParams params = new SQLiteDatabase.OpenParams.Builder()
                    .setSynchronousMode("FULL").build();
            dbHelper.setOpenParams(params);
        }
        // The first open of a new database file runs DatabaseHelper.onCreate, so the tables exist
        // before any query from this class.
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Holder idiom: INSTANCE is built when instance() first touches this class, and JVM class
     * initialization runs that construction once even with concurrent callers.
     */
    private static final class SingletonHolder {
        private static final DBBusiness INSTANCE = new DBBusiness();
    }

    public static DBBusiness instance() {
        return SingletonHolder.INSTANCE;
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    /**
     * Returns the first matching row in cursor order, or null when nothing matches; a null or
     * empty condition makes that the table's first row.
     */
    public AID queryAid(Map<String, String> condition) {
        List<AID> tmpList = queryAidList(condition);
        if (!tmpList.isEmpty()) {
            return tmpList.get(0);
        }
        return null;
    }

    public CAPK queryCapk(Map<String, String> condition) {
        List<CAPK> tmpList = queryCapkList(condition);
        if (!tmpList.isEmpty()) {
            return tmpList.get(0);
        }
        return null;
    }

    /**
     * No condition is used, so this returns whichever TermParam row the cursor yields first, or
     * null if the table is empty.
     */
    public TermParam queryTermParam() {
        List<TermParam> tmpList = _query(TermParam.class, null, null, null);
        if (!tmpList.isEmpty()) {
            return tmpList.get(0);
        }
        return null;
    }

    public KeyValue queryKeyValue(Map<String, String> condition) {
        List<KeyValue> tmpList = _query(KeyValue.class, null, condition, null);
        if (!tmpList.isEmpty()) {
            return tmpList.get(0);
        }
        return null;
    }

    public List<AID> queryAidList(Map<String, String> condition) {
        return _query(AID.class, null, condition, null);
    }

    public List<CAPK> queryCapkList(Map<String, String> condition) {
        return _query(CAPK.class, null, condition, null);
    }

    public List<AID> queryAllAid() {
        return _query(AID.class, null, null, null);
    }

    public List<CAPK> queryAllCapk() {
        return _query(CAPK.class, null, null, null);
    }

    public List<DRL> queryAllDRL() {
        return _query(DRL.class, null, null, null);
    }

    public List<KeyValue> queryAllKeyValue() {
        return _query(KeyValue.class, null, null, null);
    }

    /**
     * Runs caller-supplied SQL and maps each row onto tableCls by matching cursor column names to
     * DBColumn values. Fields whose column is absent from the result keep their constructed value,
     * and rows whose entity cannot be built are dropped.
     */
    public <T> List<T> rawQuery(Class<T> tableCls, String sql, String[] selectionArgs) {
        List<T> tList = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        if (cursor == null) {
            return tList;
        }
        try {
            while (cursor.moveToNext()) {
                T tt = _createEntityByCursor(cursor, tableCls);
                if (tt != null) {
                    tList.add(tt);
                }
            }
        } finally {
            cursor.close();
        }

        return tList;
    }

    /**
     * Reads only the first column of the first row as an int, as returned by a count(*) query; an
     * empty result gives 0.
     */
    public int rawQueryCount(String sql, String[] selectionArgs) {
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        if (cursor == null) {
            return 0;
        }
        try {
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return 0;
    }

    /**
     * Failures are only printed, so the caller gets no signal about whether the statement ran.
     */
    public void rawDelete(String sql, String[] bindArgs) {
        try {
            db.execSQL(sql, bindArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * _insert returns 1 on success and -1 on any failure, so this is true only when a row was
     * written.
     */
    public boolean insertAid(AID aid) {
        return _insert(aid) > 0;
    }

    public boolean insertCapk(CAPK capk) {
        return _insert(capk) > 0;
    }

    public boolean insertTermParam(TermParam termParam) {
        return _insert(termParam) > 0;
    }

    public boolean insertDRL(DRL drl) {
        return _insert(drl) > 0;
    }

    public boolean insertKeyValue(KeyValue keyValue) {
        return _insert(keyValue) > 0;
    }

    /**
     * Returns 1 for an insert, the number of updated rows for an update, or -1 when the chosen
     * branch fails.
     */
    public int insertOrUpdateAid(AID aid, Map<String, String> condition) {
        return _insertOrUpdate(aid, condition);
    }

    public int insertOrUpdateCapk(CAPK capk, Map<String, String> condition) {
        return _insertOrUpdate(capk, condition);
    }

    public int insertOrUpdateTermParam(TermParam termParam, Map<String, String> condition) {
        return _insertOrUpdate(termParam, condition);
    }

    public int insertOrUpdateDRL(DRL drl, Map<String, String> condition) {
        return _insertOrUpdate(drl, condition);
    }

    public int insertOrUpdateKeyValue(KeyValue keyValue, Map<String, String> condition) {
        return _insertOrUpdate(keyValue, condition);
    }

    /**
     * Pairs aidList[i] with listCondition[i] and applies insert-or-update to each inside one
     * transaction. Per-item results are summed, so a failed item adds -1 without aborting the
     * batch. Only an exception escaping the loop returns -1, and because setTransactionSuccessful
     * is then skipped, everything rolls back. Example: two inserts plus one update of 3 rows give
     * 1+1+3=5.
     */
    public int insertOrUpdateAIDList(List<AID> aidList, List<Map<String, String>> listCondition) {
        if (CollectionUtil.isEmpty(aidList)) {
            return 0;
        }

        // Checked before the transaction starts, so a size mismatch throws to the caller instead
        // of becoming -1.
        if (CollectionUtil.isEmpty(listCondition) || listCondition.size() != aidList.size()) {
            throw new IllegalArgumentException("the size of conditionList must same with aidList' size");
        }

        db.beginTransaction();
        int count = 0;
        try {
            for (int i = 0; i < aidList.size(); i++) {
                count += _insertOrUpdate(aidList.get(i), listCondition.get(i));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            db.endTransaction();
        }

        return count;
    }

    /**
     * Same transactional batch behaviour as insertOrUpdateAIDList, applied to CAPK entities.
     */
    public int insertOrUpdateCapkList(List<CAPK> capkList, List<Map<String, String>> listCondition) {
        if (CollectionUtil.isEmpty(capkList)) {
            return 0;
        }

        if (CollectionUtil.isEmpty(listCondition) || listCondition.size() != capkList.size()) {
            throw new IllegalArgumentException("the size of conditionList must same with capkList' size");
        }

        db.beginTransaction();
        int count = 0;
        try {
            for (int i = 0; i < capkList.size(); i++) {
                count += _insertOrUpdate(capkList.get(i), listCondition.get(i));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            db.endTransaction();
        }

        return count;
    }

    /**
     * Overwrites every DBColumn of each matching row, including null fields, which become SQL
     * NULL; a null or empty condition updates every row in the table.
     */
    public int updateAid(AID aid, Map<String, String> condition) {
        return _update(aid, condition);
    }

    public int updateCapk(CAPK capk, Map<String, String> condition) {
        return _update(capk, condition);
    }


    /**
     * A null or empty condition gives a null where clause, which deletes every row; the delete-all
     * methods below rely on that.
     */
    public int deleteAid(Map<String, String> condition) {
        return _delete(AID.class, condition);
    }

    public int deleteCapk(Map<String, String> condition) {
        return _delete(CAPK.class, condition);
    }

    public int deleteDRL(Map<String, String> condition) {
        return _delete(DRL.class, condition);
    }

    public int deleteKeyValue(Map<String, String> condition) {
        return _delete(KeyValue.class, condition);
    }

    public int deleteAllAid() {
        return deleteAid(null);
    }

    public int deleteAllCapk() {
        return deleteCapk(null);
    }

    public int deleteAllTermParam() {
        return _delete(TermParam.class, null);
    }

    public int deleteAllDRL() {
        return deleteDRL(null);
    }

    public int deleteAllKeyValue() {
        return deleteKeyValue(null);
    }

    /**
     * Exceptions from the statement are printed and swallowed.
     */
    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void execSQL(String sql, String[] bindArgs) {
        try {
            db.execSQL(sql, bindArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks tableName up in sqlite_master; tables are created under their DBTable value, so pass
     * that name.
     */
    public boolean checkTableExists(String tableName) {
        return DatabaseHelper.checkTableExists(db, tableName);
    }

    /**
     * Builds the where clause from condition, queries, and maps each row; a null columns array
     * selects all columns, and entities that fail to build are skipped rather than added as null.
     */
    private <T> List<T> _query(Class<T> tableCls, String[] columns, Map<String, String> condition, String orderBy) {
        List<T> tList = new ArrayList<>();
        Tuple<String, String[]> tuple = _createWhereClauseAndArgs(condition);
        Cursor cursor = db.query(getTableName(tableCls), columns, tuple.a, tuple.b, null, null, orderBy);
        if (cursor == null) {
            return tList;
        }
        try {
            while (cursor.moveToNext()) {
                T tt = _createEntityByCursor(cursor, tableCls);
                if (tt != null) {
                    tList.add(tt);
                }
            }
        } finally {
            cursor.close();
        }

        return tList;
    }

    /**
     * Uses the same clause and arguments that _update uses, so insert-or-update decides on exactly
     * the rows it would change. Example: {k=v} gives "select count(*) from T where k=?" with v
     * bound. It returns -1 when no row comes back, and the caller treats that as non-zero and
     * updates.
     */
    private int _queryCount(Class<?> tableCls, Map<String, String> condition) {
        Tuple<String, String[]> tuple = _createWhereClauseAndArgs(condition);
        String whereStr = tuple.a == null ? "" : " where " + tuple.a;
        String sql = "select count(*) from " + getTableName(tableCls) + whereStr;

        Cursor cursor = db.rawQuery(sql, tuple.b);
        if (cursor == null) {
            return -1;
        }

        try {
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }

        return -1;
    }

    /**
     * Each non-static DBColumn field is stored through toString(), so every column holds text
     * whatever the Java type is; a null field is stored as SQL NULL. Returns 1 when insert yields
     * a positive row id, and -1 on a failed insert or on any reflection or SQL exception.
     */
    private int _insert(Object entity) {
        if (entity == null) {
            throw new IllegalArgumentException("param entity shouldn't be null!");
        }

        Class<?> tableCls = entity.getClass();

        if (!tableCls.isAnnotationPresent(DBTable.class)) {
            throw new IllegalArgumentException("param entity must has DBTable annotation!");
        }

        try {
            ContentValues contentValues = new ContentValues();
            for (Field f : tableCls.getDeclaredFields()) {
                // Needed so that f.get below can read private fields.
                f.setAccessible(true);
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                if (!f.isAnnotationPresent(DBColumn.class)) {
                    continue;
                }

                Object value = f.get(entity);
                contentValues.put(getColumnName(f), value == null ? null : value.toString());
            }
            long newRowId = db.insert(getTableName(tableCls), null, contentValues);
            if (newRowId <= 0) {
                return -1;
            }

            return 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * With a null condition the count covers the whole table, so a non-empty table has all its
     * rows updated rather than a new row inserted.
     */
    private int _insertOrUpdate(Object entity, Map<String, String> condition) {
        if (entity == null) {
            throw new IllegalArgumentException("param entity shouldn't be null!");
        }

        Class<?> tableCls = entity.getClass();

        if (!tableCls.isAnnotationPresent(DBTable.class)) {
            throw new IllegalArgumentException("param entity must has DBTable annotation!");
        }

        int count = _queryCount(tableCls, condition);
        if (count == 0) {
            return _insert(entity);
        }

        return _update(entity, condition);
    }

    /**
     * Returns the affected row count from SQLiteDatabase.update, or -1 if reflection or the update
     * throws.
     */
    private int _update(Object entity, Map<String, String> condition) {
        if (entity == null) {
            throw new IllegalArgumentException("param entity shouldn't be null!");
        }

        Class<?> tableCls = entity.getClass();

        if (!tableCls.isAnnotationPresent(DBTable.class)) {
            throw new IllegalArgumentException("param entity must has DBTable annotation!");
        }

        try {
            ContentValues contentValues = new ContentValues();
            for (Field f : tableCls.getDeclaredFields()) {
                f.setAccessible(true);
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                if (!f.isAnnotationPresent(DBColumn.class)) {
                    continue;
                }

                Object value = f.get(entity);
                contentValues.put(getColumnName(f), value == null ? null : value.toString());
            }
            Tuple<String, String[]> tuple = _createWhereClauseAndArgs(condition);
            return db.update(getTableName(tableCls), contentValues, tuple.a, tuple.b);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private int _delete(Class<?> tableCls, Map<String, String> condition) {
        Tuple<String, String[]> tuple = _createWhereClauseAndArgs(condition);
        return db.delete(getTableName(tableCls), tuple.a, tuple.b);
    }

    /**
     * Turns {a=x, b=y} into "a=? AND b=?" with args [x, y], following the map's iteration order so
     * clause and arguments stay aligned. Entries with a null key are skipped. A null or empty map
     * gives (null, null), which the SQLite calls read as no filter.
     */
    private Tuple<String, String[]> _createWhereClauseAndArgs(Map<String, String> condition) {

        if (CollectionUtil.isEmpty(condition)) {
            return TupleUtil.tuple(null, null);
        }

        StringBuilder whereStr = new StringBuilder();
        List<String> list = new ArrayList<>(condition.size());

        for (Map.Entry<String, String> entry : condition.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            whereStr.append(entry.getKey());
            whereStr.append("=? AND ");
            list.add(entry.getValue());
        }

        // Removes the trailing " AND " by deleting everything after the last placeholder. Example:
        // "a=? AND b=? AND " has its last '?' at index 10 and becomes "a=? AND b=?".
        int index = whereStr.lastIndexOf("?");
        whereStr.delete(index + 1, whereStr.length());
        String clause = whereStr.toString();
        String[] args = list.toArray(new String[list.size()]);
        return TupleUtil.tuple(clause, args);
    }

    /**
     * Requires a no-argument constructor, which may be private because it is made accessible.
     * DBColumn fields must be String, since each value is read with getString and set directly.
     * Any failure returns null, and callers drop that row.
     */
    private <T> T _createEntityByCursor(Cursor cursor, Class<T> tableCls) {
        try {
            Constructor<T> con = tableCls.getDeclaredConstructor();
            con.setAccessible(true);
            T obj = con.newInstance();

            for (Field f : tableCls.getDeclaredFields()) {
                f.setAccessible(true);
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                if (!f.isAnnotationPresent(DBColumn.class)) {
                    continue;
                }

                // Columns missing from the cursor leave the field as constructed, which lets
                // partial selects and rawQuery results map.
                int columnIndex = cursor.getColumnIndex(getColumnName(f));
                if (columnIndex == -1) {
                    continue;
                }
                String value = cursor.getString(columnIndex);
                f.set(obj, value);
            }

            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Throws NullPointerException for a class without DBTable, because getAnnotation then returns
     * null.
     */
    private String getTableName(Class<?> tableCls) {
        return tableCls.getAnnotation(DBTable.class).value();
    }

    /**
     * Callers pass only fields already checked for DBColumn, so the annotation is present here.
     */
    private String getColumnName(Field field) {
        return field.getAnnotation(DBColumn.class).value();
    }
}
