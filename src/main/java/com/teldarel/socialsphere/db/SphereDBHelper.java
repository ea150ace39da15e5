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
        db.execSQL(TileDatabaseContract.SQL_CREATE_TABLE);	// create tile table
        db.execSQL(TileAttachmentDatabaseContract.SQL_CREATE_TABLE) ;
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
        db.execSQL(TileDatabaseContract.SQL_DROP_TABLE);
        db.execSQL(TileAttachmentDatabaseContract.SQL_DROP_TABLE) ;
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
        db.execSQL(TileDatabaseContract.SQL_DROP_TABLE);
        db.execSQL(TileAttachmentDatabaseContract.SQL_DROP_TABLE) ;
        onCreate(db);
    }
	
	/**
	 * Drop all tables and create them again.
	 */
	public void clearDatabase() {
        SQLiteDatabase db = getWritableDatabase();
        // drop tables in order so it doesn't break the sql foreign keys constraints
        db.execSQL(TileAttachmentDatabaseContract.SQL_DROP_TABLE);
        db.execSQL(TileDatabaseContract.SQL_DROP_TABLE);
        db.execSQL(SphereDatabaseContract.SQL_DROP_TABLE);

        // Runs onCreate again on the same writable handle, leaving empty tables.
        onCreate(db);


	}

}
