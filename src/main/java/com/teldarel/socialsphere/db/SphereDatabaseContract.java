/*
 * Holds the sphere table's schema: its name, column names, database file name and version, and the
 * create and drop SQL. SphereDBHelper runs SQL_CREATE_TABLE and SQL_DROP_TABLE, and SphereDAO uses
 * the column constants for projections, selections and ContentValues. Changing DB_VERSION makes
 * SphereDBHelper drop and recreate every table, so all local rows are lost.
 */
package com.teldarel.socialsphere.db;

import android.provider.BaseColumns;

/**
 * Database schema information.
 *
 * Implements BaseColumns for convenience. Not mandatory.
 */
public class SphereDatabaseContract implements BaseColumns {

    public static final String TABLE_NAME = "sphere";
    public static final String TABLE_NAME_TEMP = "sphere_temp";
    /**
     * Autoincrement primary key; insertSphere returns its new value, and SphereDAO treats a model
     * ID of -1 as "not yet stored".
     */
    public static final String CL_SPHERE_ID = BaseColumns._ID;
    public static final String CL_NAME = "name";
    public static final String CL_WHIRLII_DESCRIPTION = "whirliiDescription";
    /**
     * Date columns hold strings written with AppUtils.getDateFormat() and read back with
     * AppUtils.getDate; a null value leaves the Sphere's date unset.
     */
    public static final String CL_CREATION_DATE = "creationDate";
    public static final String CL_MODIFIED_AT = "modifiedAt";
    public static final String CL_UPDATED_AT = "updatedAt";
    public static final String CL_PRIVACY_MODE = "privacyMode";
    public static final String CL_NUM_IMAGES = "numimages";
    public static final String CL_OBJECT_ID = "objectId";
    public static final String CL_IS_BEING_DOWNLOADED = "isBeingDownloaded";
    /**
     * Boolean columns are written from Java booleans as 1 or 0, and SphereDAO reads them back as
     * getInt == 1, so any other stored value reads as false.
     */
    public static final String CL_SHARED = "shared";
    public static final String CL_OWNER = "owner";
    public static final String CL_INITIAL_SYNC_DONE = "initialSyncDone";
    public static final String CL_INITIAL_DOWNLOAD_COMPLETED = "initialDownloadCompleted";
    public static final String CL_LOCAL_SONG_PATH = "localSongPath";
    public static final String CL_REMOTE_SONG_PATH = "remoteSongPath";
    public static final String CL_VENDOR_SPHERE = "vendorSphere";

    /**
     * Database schema version.
     */
    public static final int DB_VERSION = 4;

    /**
     * Database columns will be stored in a sqlite file with this name. Must end
     * in .db extension.
     */
    public static final String DB_NAME = "whirlii.db";
    public static final String CL_PUBLIC = "public";

    /**
     * SQL CREATE TABLE query definition.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " +
            CL_SPHERE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT " +
            " , " + CL_NAME + " TEXT " +
            " , " + CL_WHIRLII_DESCRIPTION + " TEXT " +
            " , " + CL_CREATION_DATE + " DATE " +
            " , " + CL_MODIFIED_AT + " DATE " +
            " , " + CL_UPDATED_AT + " DATE " +
            " , " + CL_PRIVACY_MODE + " INTEGER " +
            " , " + CL_NUM_IMAGES + " INTEGER " +
            " , " + CL_OBJECT_ID + " TEXT " +
            " , " + CL_IS_BEING_DOWNLOADED + " BOOLEAN " +
            " , " + CL_SHARED + " BOOLEAN " +
            " , " + CL_OWNER + " TEXT " +
            " , " + CL_INITIAL_SYNC_DONE + " BOOLEAN " +
            " , " + CL_INITIAL_DOWNLOAD_COMPLETED + " BOOLEAN " +
            " , " + CL_LOCAL_SONG_PATH + " TEXT " +
            " , " + CL_REMOTE_SONG_PATH + " TEXT " +
            " , " + CL_VENDOR_SPHERE + " BOOLEAN " +
            " , " + CL_PUBLIC + " BOOLEAN" +
            ")";


    /**
     * IF EXISTS lets onUpgrade, onDowngrade and clearDatabase run this even when the table was
     * never created.
     */
    public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS '" + TABLE_NAME + "'";
}
