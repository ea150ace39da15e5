/*
 * Defines the schema of the tile attachment table: the database file name and version, the table
 * and column names that TileAttachmentDAO uses in its queries and projections, and the SQL to
 * create and drop the table. The ID column takes Android's BaseColumns._ID name, and tileId is
 * declared as a foreign key to the tile table's ID column.
 */
package com.teldarel.socialsphere.db;

import android.provider.BaseColumns;

public class TileAttachmentDatabaseContract {
	
	// Database attributes
	public static final String DB_NAME = "whirlii.db";
	public static final int DB_VERSION = 1;
	
	public static final String TABLE_NAME = "tileAttachment";
	
	// Columns
	public static final String CL_TILE_ATTACHMENT_ID = BaseColumns._ID;
	public static final String CL_TILE_ID = "tileId";
	public static final String CL_USER_ID = "userId";
	public static final String CL_OBJECT_ID = "objectId";
	
	public static final String CL_LOCAL_FILE_NAME = "localFileName";
	public static final String CL_REMOTE_FILE_NAME = "remoteFileName";
	
	/**
	 * Declared with DATE type, but the DAO writes this column as formatted text and reads it back
	 * as a string.
	 */
	public static final String CL_CREATED_AT = "createdAt"; 
	
	public static final String CL_PERSON_NAME = "personName";
	
	// SQL commands
	public static final String SQL_CREATE_TABLE = 
	    "CREATE TABLE " + TABLE_NAME + " ( " + 
		CL_TILE_ATTACHMENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT , " +
	    CL_TILE_ID + " INTEGER  , " +	
		CL_USER_ID + " TEXT  , " +
		CL_OBJECT_ID + " TEXT  , " +				
		CL_LOCAL_FILE_NAME + " TEXT  , " +
		CL_REMOTE_FILE_NAME + " TEXT  , " +
		CL_PERSON_NAME + " TEXT  , " +		
		CL_CREATED_AT + " DATE  , " +
		// Foreign key
		"FOREIGN KEY(" + CL_TILE_ID + ") REFERENCES " + TileDatabaseContract.TABLE_NAME + " (" +
		TileDatabaseContract.CL_TILE_ID + ")" +
		" )";

	/**
	 * IF EXISTS makes the drop succeed even when the table was never created.
	 */
	public static final String SQL_DROP_TABLE = 
		     "DROP TABLE IF EXISTS '" + TABLE_NAME + "'";    
}
