/*
 * Marks a public field as a table column; runtime retention lets DatabaseHelper read it by
 * reflection when it builds CREATE TABLE and ALTER statements.
 */
package com.alnolia.anime.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({java.lang.annotation.ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	
    // Constant names are written verbatim into the SQL as the column type.
    public static enum ColumnType {
        INTEGER,
        REAL,
        TEXT,
        BLOB
    }
    
    ColumnType type() default ColumnType.TEXT;

    String name() default "";

    boolean nullable() default true;

    boolean primaryKey() default false;

    boolean autoIncrement() default false;
	
}
