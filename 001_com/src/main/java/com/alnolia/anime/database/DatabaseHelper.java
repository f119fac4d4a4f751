/*
 * Builds and maintains the SQLite schema from annotated record classes. init registers each record
 * class and then constructs the single helper, whose getWritableDatabase call runs onCreate or
 * onUpgrade. Both turn registered classes into CREATE TABLE IF NOT EXISTS statements built from
 * their @Column fields. Upgrades from versions 1 and 2 go through upgradeLegacyTables, while later
 * versions only add missing tables. shutdown closes the helper, and close first empties the two
 * search tables by dropping and recreating them.
 */
package com.alnolia.anime.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.alnolia.logging.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Sqlite数据库：建立table、升级table
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
    private static final Logger logger = Logger.getLogger(DatabaseHelper.class);
    private static final String DATABASE_NAME = "anime.db"; 
    private static final int DATABASE_VERSION = 4;
    
    /**
     * Static registry read by createAllTables; it must be filled before the helper is constructed,
     * because opening the database may create tables.
     */
    private static List<Class<? extends BaseRecord>> registeredClasses = new ArrayList<Class<? extends BaseRecord>>();
    private static DatabaseHelper instance = null;
    
    private SQLiteDatabase database = null;
    
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the database here runs onCreate or onUpgrade at once, using the classes that
        // init registered.
        database = getWritableDatabase();
        logger.debug("construction. database.version={}", DATABASE_VERSION);
    }
    
    /**
     * Must run before getInstance returns anything but null; registration comes first because the
     * constructor opens the database.
     */
    public static void init(Context context) {
        assert (instance == null);
        logger.info("init.");
        
        register(LocalPlayRecord.class);
        register(PlayRecord.class);
        register(MovieUpdateInfo.class);
        register(DownloadInfo.class);
        register(SearchKeyword.class);
        register(SearchResult.class);
        register(SearchRecord.class);
        register(Favorite.class);
        register(SimpleTaskInfo.class);
        instance = new DatabaseHelper(context);
    }
    
    public static void shutdown() {
        logger.info("fini.");
        if (registeredClasses.size() > 0) {
            registeredClasses.clear();
        }
        // After this, getInstance returns null until init runs again.
        instance.close();
        instance = null;
    }
    
    public static DatabaseHelper getInstance() {
        return instance;
    }
    
    @Override
    public void close() {  
    	//清空搜索相关的表：先删除再重新创建
        dropTable(database, SearchKeyword.class);
        dropTable(database, SearchResult.class);
        createTable(database, SearchKeyword.class);
        createTable(database, SearchResult.class);
        database.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        logger.debug("onCreate.");
        createAllTables(db);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	logger.debug("onUpgrade. {} => {}", oldVersion, newVersion);
		// Versions 1 and 2 need renames or a new column. From 3 on, an upgrade only adds tables,
		// and IF NOT EXISTS leaves existing tables and their data untouched.
		if (oldVersion < 3) {
		    upgradeLegacyTables(db, oldVersion);
        } else {
            createAllTables(db);
        }	
    }
    
    private void upgradeLegacyTables(SQLiteDatabase db,int oldVersion){
    	try {
    	    // Any exception skips setTransactionSuccessful, so endTransaction rolls back the steps
    	    // made here and the error is only logged.
    	    db.beginTransaction();
	        if (oldVersion == 1) {
        		// Renaming keeps the version-1 rows under the names that getTableName now derives.
        		db.execSQL("ALTER TABLE es RENAME TO " + BaseRecord.getTableName(Favorite.class));
        		db.execSQL("ALTER TABLE gs RENAME TO " + BaseRecord.getTableName(MovieUpdateInfo.class));
        		db.execSQL("ALTER TABLE ks RENAME TO " + BaseRecord.getTableName(SearchKeyword.class));
        		db.execSQL("ALTER TABLE ms RENAME TO " + BaseRecord.getTableName(SearchRecord.class));
        		db.execSQL("ALTER TABLE os RENAME TO " + BaseRecord.getTableName(SearchResult.class));
        		
        		String tableName = BaseRecord.getTableName(PlayRecord.class);
        		String tempTableName = tableName + "_temp";
        		// The old play record table is moved aside so createAllTables can build the
        		// current schema under the real name before the rows are copied back.
        		db.execSQL("ALTER TABLE iis RENAME TO " + tempTableName);
        		createAllTables(db);
        		
        		StringBuilder sb = new StringBuilder();
        		// getFields includes the public BaseRecord columns, so created_at and updated_at
        		// are copied too. _id is left out so copied rows get fresh autoincrement ids, and
        		// source is not copied.
        		for(Field field: PlayRecord.class.getFields()) {
        		    Column column = field.getAnnotation(Column.class);
        		    if (column == null) {
        		        continue;
        		    }
        		    String columnName = getColumnName(field, column);
        		    if (!("_id".equals(columnName) || "source".equals(columnName))) {
        		        sb.append(columnName).append(',');
        		    }
        		}
        		// Drops the trailing comma, e.g. "a,b," becomes "a,b".
        		sb.deleteCharAt(sb.length() - 1);
        		
        		String columns = sb.toString();
        		// Assumes each copied column also exists in the renamed old table.
        		db.execSQL("INSERT INTO " + tableName + "(" + columns + ") SELECT " + columns + " FROM " + tempTableName);
        		dropTableByName(db, tempTableName);
	        } else if ((oldVersion == 2)) {
	            // Creates any tables added since version 2 before the new column is appended to
	            // the local play record table.
	            createAllTables(db);
	            // 为LocalPlayRecord表新增total_episode字段
	            String tableName = BaseRecord.getTableName(LocalPlayRecord.class);
        		StringBuffer sb = new StringBuffer();
        		for (Field field: LocalPlayRecord.class.getFields()) {
        		    Column column = field.getAnnotation(Column.class);
        		    if (column == null) {
        		        continue;
        		    }
        		    String columnName = getColumnName(field, column);
        		    // Only total_episode is added, with the same type and constraint words that
        		    // createTable would emit. If no field maps to that name, the ALTER statement
        		    // has no column, fails and lands in the catch.
        		    if (columnName.equals("total_episode")) {
        		        sb.append(" "+columnName+" "+ column.type().toString()+" ");
        		        if (!column.nullable()) {
                            sb.append("NOT NULL ");
                        }
                        if (column.primaryKey()) {
                            sb.append("PRIMARY KEY ");
                        }
                        if (column.autoIncrement()) {
                            sb.append("autoincrement");
                        }
                        break;
        		    }
        		}
	            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + sb.toString());
	            
        	}
	        db.setTransactionSuccessful();
	    } catch (SQLException e) {
	        logger.error(e);
	    } catch (Exception ecp) {
	        logger.error(ecp);
	    } finally {
	        db.endTransaction();
	    }
    }
    
    private static void register(Class<? extends BaseRecord> clazz) {
        logger.info("register {}.", clazz.getName());
        // Duplicates are ignored, so each class stays in the registry only once.
        if(!registeredClasses.contains(clazz)) {
        	registeredClasses.add(clazz);
        }
    }
    
    private void dropTable(SQLiteDatabase db, Class<? extends BaseRecord> clazz) {
        dropTableByName(db, BaseRecord.getTableName(clazz));
    }
    
    private void dropTableByName(SQLiteDatabase db, String tableName) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }
    
    //根据数据表名和约束条件创建table
    private void createTable(SQLiteDatabase db, Class<? extends BaseRecord> clazz) {
        // Example for the BaseRecord fields: "`_id` INTEGER PRIMARY KEY autoincrement," and
        // "`created_at` INTEGER NOT NULL ,". Columns follow the order that getFields returns.
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS " + BaseRecord.getTableName(clazz) + " ( ");
               
        Field[] fields = clazz.getFields();
        if (fields != null && fields.length > 0) {
            for (int i=0; i < fields.length; ++i) {
                Field field = fields[i];
                if (field == null) {
                    continue;
                }
                Column column = field.getAnnotation(Column.class);
                if (column == null) {
                    continue;
                }
                // Backticks quote the name, so column names that are SQL keywords still work.
                sb.append("`" + getColumnName(field, column) + "` " + column.type().toString() + " ");
                if (!column.nullable()) {
                    sb.append("NOT NULL ");
                }
                if (column.primaryKey()) {
                    sb.append("PRIMARY KEY ");
                }
                if (column.autoIncrement()) {
                    sb.append("autoincrement");
                }
                sb.append(",");
            }
        }
        // Removes the comma after the last column before the parenthesis is closed.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(" )");

        String sql = sb.toString();
        logger.info("create table. sql={}", sql);
        db.execSQL(sql);
    }
    
    private void createAllTables(SQLiteDatabase db) {
        for(Class<? extends BaseRecord> clazz:registeredClasses) {
            createTable(db, clazz);
        }
    }
     
    /**
     * An empty name in the annotation falls back to the Java field name.
     */
    public static String getColumnName(Field field, Column column) {
        String name = column.name();
        return TextUtils.isEmpty(name)? field.getName(): name;
    }
}
