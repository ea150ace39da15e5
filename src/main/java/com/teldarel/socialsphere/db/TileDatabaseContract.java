/*
 * Defines the column names and SQL statements for a local SQLite table named "tile", which holds
 * one row per tile. A tile row links to a sphere and stores its timestamps, its position, owner
 * and type, local media paths, attached text and vendor fields. SQL_CREATE_TABLE is built by
 * joining these constants, so each name appears in the schema exactly as declared here. The
 * primary key is the BaseColumns _ID column with AUTOINCREMENT. A foreign key ties sphereID to the
 * _ID column of a table named "sphere". SQL_DROP_TABLE removes the table.
 */
package com.teldarel.socialsphere.db;

import android.provider.BaseColumns;

public class TileDatabaseContract implements BaseColumns {
	
	public TileDatabaseContract() {}
	
	public static final String DB_NAME = "whirlii.db";
	
	public static final int DB_VERSION = 1;
	
	public static final String TABLE_NAME = "tile";
	
	/**
	 * The foreign key clause in SQL_CREATE_TABLE spells "sphereID" as a literal instead of using
	 * this constant, so renaming this column means editing that clause as well.
	 */
	public static final String CL_SPHERE_ID = "sphereID";
	
	public static final String CL_OBJECT_ID = "objectId";
	
	public static final String CL_CREATED_AT = "createdAt";
	
	public static final String CL_MODIFIED_AT = "modifiedAt";
	
	public static final String CL_UPDATED_AT = "updatedAt";
	
	public static final String CL_INITIAL_SYNC_DONE = "initialSyncDone";
	
	public static final String CL_TILE_CREATION_DATE = "tileCreationDate";
	
	public static final String CL_INDEX = "tileIndex";
	
	public static final String CL_OWNER_ID = "ownerID";
	
	public static final String CL_TYPE = "type";
	
	public static final String CL_TILE_DESCRIPTION = "tileDescription";
	
	public static final String CL_TILE_TAGS = "tileTags";
	
	/**
	 * This is the same string as BaseColumns._ID, so the tile id and the AUTOINCREMENT primary key
	 * in SQL_CREATE_TABLE are one column, not two.
	 */
	public static final String CL_TILE_ID = _ID;
	
	public static final String CL_LOCAL_MEDIA_URL = "localMediaURL";
	
	public static final String CL_ATTACHED_FILENAME = "attachedFilename";
	
	public static final String CL_LOCAL_MEDIA_SHORT_DURATION_URL = "localMediaShortDurationURL";
	
	public static final String CL_LOCAL_ATTACHED_SONG_URL = "localAttachedSongURL";
	
	public static final String CL_ATTACHED_TEXT = "attachedText";
	
	public static final String CL_VENDOR_BUSINESS_INFO = "vendorBusinessInfo";
	
	public static final String CL_VENDOR_CATEGORY = "vendorCategory";
	
	public static final String CL_VENDOR_CONTACT = "vendorContact";
	
	public static final String CL_VENDOR_DESCRIPTION = "vendorDescription";
	
	public static final String CL_VENDOR_EMAIL = "vendorEmail";
	
	public static final String CL_VENDOR_FACEBOOK = "vendorFacebook";
	
	public static final String CL_VENDOR_NAME = "vendorName";
	
	public static final String CL_VENDOR_SPECIAL_OFFER = "vendorSpecialOffer";
	
	public static final String CL_VENDOR_SPHERE_ID = "vendorSphereId";
	
	/*
	 * Commands Used to Create and Delete Table (respectively)
	 */
	public static final String SQL_CREATE_TABLE ="CREATE TABLE " + TABLE_NAME + " ( " 
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
				
				+ " , " + CL_SPHERE_ID + " INTEGER "
				
				+ " , " + CL_OBJECT_ID + " TEXT "
				
				+ " , " + CL_CREATED_AT + " DATE "
				
				+ " , " + CL_MODIFIED_AT + " DATE "
				
				+ " , " + CL_UPDATED_AT + " DATE "
				
				+ " , " + CL_INITIAL_SYNC_DONE + " INTEGER "
				
				+ " , " + CL_TILE_CREATION_DATE + " DATE "
				
				+ " , " + CL_INDEX + " INTEGER "
				
				+ " , " + CL_OWNER_ID + " INTEGER "
				
				+ " , " + CL_TYPE + " INTEGER "
				
				+ " , " + CL_TILE_DESCRIPTION + " TEXT "
				
				+ " , " + CL_TILE_TAGS + " TEXT "
				
				+ " , " + CL_LOCAL_MEDIA_URL + " TEXT "
				
				+ " , " + CL_ATTACHED_FILENAME + " TEXT "
				
				+ " , " + CL_LOCAL_MEDIA_SHORT_DURATION_URL + " TEXT "
				
				+ " , " + CL_LOCAL_ATTACHED_SONG_URL + " TEXT "
				
				+ " , " + CL_ATTACHED_TEXT + " TEXT "
				
				+ " , " + CL_VENDOR_BUSINESS_INFO + " TEXT "
				
				+ " , " + CL_VENDOR_CATEGORY + " TEXT "
				
				+ " , " + CL_VENDOR_CONTACT + " TEXT "
				
				+ " , " + CL_VENDOR_DESCRIPTION + " TEXT "
				
				+ " , " + CL_VENDOR_EMAIL + " TEXT "
				
				+ " , " + CL_VENDOR_NAME + " TEXT "
				
				+ " , " + CL_VENDOR_SPECIAL_OFFER + " TEXT "
				
				+ " , " + CL_VENDOR_SPHERE_ID + " TEXT "
				
				+ " , " + CL_VENDOR_FACEBOOK + " TEXT "
				
				+ " , " + "FOREIGN KEY(sphereID) REFERENCES " + "sphere" + " (" + _ID + ")"
				
				+ " )";
		
		/**
		 * IF EXISTS makes dropping a table that was never created a no-op instead of an SQL error;
		 * the quotes around the name are SQLite identifier quoting.
		 */
		public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS '" + TABLE_NAME + "'";
	
}
