/*
 * Base class for stored records. The three annotated columns give every subclass an autoincrement
 * primary key and two non-null timestamps. getTableName derives a table name from the class name,
 * and an id of -1 marks a record that has not been inserted yet.
 */
package com.alnolia.anime.database;

import com.alnolia.anime.database.Column.ColumnType;

import java.util.Locale;

public abstract class BaseRecord {
    
    @Column(type = ColumnType.INTEGER, name = "created_at", nullable = false)
    public long createdAt;
    
    @Column(type = ColumnType.INTEGER, name = "updated_at", nullable = false)
    public long updatedAt;
    
    @Column(type = ColumnType.INTEGER, name = "_id", primaryKey = true, autoIncrement = true)
    public long id = -1;
    
    public static String getTableName(Class<?> record) {
        String entityName = record.getSimpleName();
        // CamelCase => camel_case 
        String tableName = entityName.replaceAll("(?:(?<=[a-z])(?=[A-Z]))|(?:(?<=\\w)(?=[A-Z][a-z]))", "_");
        // Example: LocalPlayRecord becomes Local_Play_Record, then local_play_records. Locale.US
        // keeps the lowercasing the same whatever the device locale.
        return tableName.toLowerCase(Locale.US) + "s";
    }
    
    /**
     * 判断数据表中数据是否为新数据还是已有数据
     * @return boolean true表示新数据 false表示已有
     */
    public boolean isNewRecord() {
        return id == -1;
    }
    
    @Override
    public boolean equals(Object object) {
        // Equality compares only ids; an unsaved record equals only itself. A non-BaseRecord
        // argument throws ClassCastException.
        BaseRecord b = (BaseRecord)object;
        return b == this || b != null && b.id == this.id && !isNewRecord();
    }
}
