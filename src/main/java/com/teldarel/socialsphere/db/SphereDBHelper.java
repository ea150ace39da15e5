package com.teldarel.socialsphere.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Used as intermediary to get access to the db.
 *
 * onUpgrade() and onDowngrade() drop all tables before creating them again.
 */
public class SphereDBHelper extends SQLiteOpenHelper {
	/**
	 * Constructor. Passes versions to super class.
	 * 
	 * @param context
	 */
	public SphereDBHelper(Context context) {
		super(context, SphereDatabaseContract.DB_NAME, null, SphereDatabaseContract.DB_VERSION);
	}

    /**
     * Enable foreign key enforcement.
     * @param db
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }
	
	/**
	 * Default method which will be called when the db is created.
	 * Creates tables.
	 * 
	 * @param db
	 *            The SQLiteDatabase instance.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("msg", "SphereDBHelper::onCreate");
		db.execSQL(SphereDatabaseContract.SQL_CREATE_TABLE);	// create sphere table
        // The tile table is created after sphere because it references sphere(_id), and
        // tileAttachment is created after tile for the same reason.
        db.execSQL("CREATE TABLE tile ( _id INTEGER PRIMARY KEY AUTOINCREMENT , sphereID INTEGER  , objectId TEXT  , createdAt DATE  , modifiedAt DATE  , updatedAt DATE  , initialSyncDone INTEGER  , tileCreationDate DATE  , tileIndex INTEGER  , ownerID INTEGER  , type INTEGER  , tileDescription TEXT  , tileTags TEXT  , localMediaURL TEXT  , attachedFilename TEXT  , localMediaShortDurationURL TEXT  , localAttachedSongURL TEXT  , attachedText TEXT  , vendorBusinessInfo TEXT  , vendorCategory TEXT  , vendorContact TEXT  , vendorDescription TEXT  , vendorEmail TEXT  , vendorName TEXT  , vendorSpecialOffer TEXT  , vendorSphereId TEXT  , vendorFacebook TEXT  , FOREIGN KEY(sphereID) REFERENCES sphere (_id) )");	// create tile table
        db.execSQL("CREATE TABLE tileAttachment ( _id INTEGER PRIMARY KEY AUTOINCREMENT , tileId INTEGER  , userId TEXT  , objectId TEXT  , localFileName TEXT  , remoteFileName TEXT  , personName TEXT  , createdAt DATE  , FOREIGN KEY(tileId) REFERENCES tile (_id) )") ;
	}
	
	/**
	 * Default method which will be called when the db version is raised. This will drop
	 * the existing tables and call onCreate( ) again.
	 * 
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("DEBUG", "Executing drop table " + SphereDatabaseContract.SQL_DROP_TABLE);
        // An upgrade drops the sphere table first while tile rows may still reference it. All
        // local data is lost, and a version change always rebuilds the schema from scratch.
        db.execSQL(SphereDatabaseContract.SQL_DROP_TABLE);
        db.execSQL("DROP TABLE IF EXISTS 'tile'");
        db.execSQL("DROP TABLE IF EXISTS 'tileAttachment'") ;
		onCreate(db);
	}

    /**
     * A downgrade is handled the same way as an upgrade: all tables are dropped and recreated, so
     * no version combination throws.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("DEBUG", "Executing drop table " + SphereDatabaseContract.SQL_DROP_TABLE);
        db.execSQL(SphereDatabaseContract.SQL_DROP_TABLE);
        db.execSQL("DROP TABLE IF EXISTS 'tile'");
        db.execSQL("DROP TABLE IF EXISTS 'tileAttachment'") ;
        onCreate(db);
    }
	
	/**
	 * Drop all tables and create them again.
	 */
	public void clearDatabase() {
        SQLiteDatabase db = getWritableDatabase();
        // drop tables in order so it doesn't break the sql foreign keys constraints
        db.execSQL("DROP TABLE IF EXISTS 'tileAttachment'");
        db.execSQL("DROP TABLE IF EXISTS 'tile'");
        db.execSQL(SphereDatabaseContract.SQL_DROP_TABLE);

        // Runs onCreate again on the same writable handle, leaving empty tables.
        onCreate(db);


	}

}
