package com.sunmi.emv.l2.db.table;

import com.sunmi.emv.l2.db.DBColumn;
import com.sunmi.emv.l2.db.DBTable;

/**
 * One row of the KeyValue table: a named text value.
 */
@DBTable("KeyValue")
public final class KeyValue {

    @DBColumn("key")
    public String key;

    @DBColumn("value")
    public String value;
}
