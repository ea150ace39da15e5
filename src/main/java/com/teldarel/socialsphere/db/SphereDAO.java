package com.teldarel.socialsphere.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.AppUtils;
import com.teldarel.socialsphere.OrderByType;
import com.teldarel.socialsphere.Sphere;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;

/**
 * DAO implementation to handle Sphere objects, with additional helper functions for common tasks and object mapping.
 */
public class SphereDAO {



    private SphereDBHelper dbHelper;

    private static final String[] defaultProjection = {SphereDatabaseContract.CL_SPHERE_ID, SphereDatabaseContract.CL_NAME,
            SphereDatabaseContract.CL_WHIRLII_DESCRIPTION, SphereDatabaseContract.CL_CREATION_DATE, SphereDatabaseContract.CL_MODIFIED_AT,
            SphereDatabaseContract.CL_UPDATED_AT, SphereDatabaseContract.CL_PRIVACY_MODE,
            SphereDatabaseContract.CL_NUM_IMAGES, SphereDatabaseContract.CL_OBJECT_ID, SphereDatabaseContract.CL_SHARED,
            SphereDatabaseContract.CL_PUBLIC, SphereDatabaseContract.CL_OWNER, SphereDatabaseContract.CL_INITIAL_SYNC_DONE,
            SphereDatabaseContract.CL_IS_BEING_DOWNLOADED, SphereDatabaseContract.CL_INITIAL_DOWNLOAD_COMPLETED, SphereDatabaseContract.CL_LOCAL_SONG_PATH,
            SphereDatabaseContract.CL_REMOTE_SONG_PATH, SphereDatabaseContract.CL_VENDOR_SPHERE
    };

    private String where;
    private ArrayList<String> args;

    /**
     * Constructor. Creates dbHelper.
     *
     * @param context
     */
    public SphereDAO(Context context) {

        Log.d("msg", "SphereDAO::SphereDAO");
        dbHelper = new SphereDBHelper(context);

    }

    public SphereDBHelper getDBHelper() {
        return dbHelper;
    }

    /**
     * Helper function. Convert cursor object to Sphere object by getting columns from Cursor.
     *
     * @param cursor
     * @return
     */
    private Sphere getSphereFromCursor(Cursor cursor) {

        Sphere sphereToReturn = new Sphere();
        // Maps only the columns the cursor actually returned, so a query with a narrower
        // projection leaves the other Sphere fields at their defaults.
        for (String column : cursor.getColumnNames()) {


            if (column.equals(SphereDatabaseContract.CL_SPHERE_ID)) {

                sphereToReturn.setSphereID(cursor.getInt(cursor.getColumnIndexOrThrow(column)));
            } else if (column.equals(SphereDatabaseContract.CL_NAME)) {

                sphereToReturn.setName(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            } else if (column.equals(SphereDatabaseContract.CL_WHIRLII_DESCRIPTION)) {

                sphereToReturn.setWhirliiDescription(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            } else if (column.equals(SphereDatabaseContract.CL_CREATION_DATE)) {

                // Dates are stored as text in the AppUtils date format; a null column leaves the
                // Sphere's date unset instead of passing null to the parser.
                if (cursor.getString(cursor.getColumnIndexOrThrow(column)) != null)
                    sphereToReturn.setCreationDate(AppUtils.getDate(cursor.getString(cursor.getColumnIndexOrThrow(column))));
            } else if (column.equals(SphereDatabaseContract.CL_MODIFIED_AT)) {

                if (cursor.getString(cursor.getColumnIndexOrThrow(column)) != null)
                    sphereToReturn.setModifiedAt(AppUtils.getDate(cursor.getString(cursor.getColumnIndexOrThrow(column))));
            } else if (column.equals(SphereDatabaseContract.CL_UPDATED_AT)) {
                if (cursor.getString(cursor.getColumnIndexOrThrow(column)) != null)
                    sphereToReturn.setUpdatedAt(AppUtils.getDate(cursor.getString(cursor.getColumnIndexOrThrow(column))));
            } else if (column.equals(SphereDatabaseContract.CL_PRIVACY_MODE)) {
                sphereToReturn.setPrivacyMode(cursor.getInt(cursor.getColumnIndexOrThrow(column)));
            } else if (column.equals(SphereDatabaseContract.CL_NUM_IMAGES)) {

                sphereToReturn.setNumImages(cursor.getInt(cursor.getColumnIndexOrThrow(column)));
            } else if (column.equals(SphereDatabaseContract.CL_OBJECT_ID)) {

                sphereToReturn.setObjectId(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            } else if (column.equals(SphereDatabaseContract.CL_SHARED)) {
                // Booleans are stored as integers by ContentValues, so only the value 1 reads as
                // true; any other number reads as false.
                sphereToReturn.setShared(cursor.getInt(cursor.getColumnIndexOrThrow(column)) == 1);
            } else if (column.equals(SphereDatabaseContract.CL_PUBLIC)) {

                sphereToReturn.setPublic(cursor.getInt(cursor.getColumnIndexOrThrow(column)) == 1);
            } else if (column.equals(SphereDatabaseContract.CL_OWNER)) {
                sphereToReturn.setOwner(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            } else if (column.equals(SphereDatabaseContract.CL_INITIAL_DOWNLOAD_COMPLETED)) {
                sphereToReturn.setInitialDownloadComplete(cursor.getInt(cursor.getColumnIndexOrThrow(column)) == 1);
            } else if (column.equals(SphereDatabaseContract.CL_INITIAL_SYNC_DONE)) {
                sphereToReturn.setInitialSyncDone(cursor.getInt(cursor.getColumnIndexOrThrow(column)) == 1);
            } else if (column.equals(SphereDatabaseContract.CL_IS_BEING_DOWNLOADED)) {
                sphereToReturn.setBeingDownloaded(cursor.getInt(cursor.getColumnIndexOrThrow(column)) == 1);
            } else if (column.equals(SphereDatabaseContract.CL_LOCAL_SONG_PATH)) {
                sphereToReturn.setLocalSongPath(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            } else if (column.equals(SphereDatabaseContract.CL_REMOTE_SONG_PATH)) {
                sphereToReturn.setRemoteSongPath(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            } else if (column.equals(SphereDatabaseContract.CL_VENDOR_SPHERE)) {
                sphereToReturn.setVendorSphere(cursor.getInt(cursor.getColumnIndexOrThrow(column)) == 1);

            }
        }
        return sphereToReturn;
    }


    /**
     * Fill values for where cause in query
     *
     * @param sphereModel
     */
    private void fillArgsByExample(Sphere sphereModel) {

        where = "";

        // where and args are instance fields that each call overwrites, so two threads sharing
        // this DAO could mix up each other's clauses. Callers must read them right after this
        // call.
        args = new ArrayList<String>();

        // A SphereID of -1 means "no ID" and is left out of the filter. If no field is set, where
        // stays empty and the query or delete matches every row.
        if (sphereModel.getSphereID() != -1) {
            where = where.concat(SphereDatabaseContract.CL_SPHERE_ID + " = ?");
            args.add(String.valueOf(sphereModel.getSphereID()));
        }
        if (sphereModel.getName() != null) {

            // " AND " goes in only when a condition already exists, so the clause never starts
            // with a dangling AND. Each value is added to args in the same order as its "?"
            // placeholder.
            if (!where.equals("")) {
                where = where + " AND ";
            }
            where = where + SphereDatabaseContract.CL_NAME + " = ?";
            args.add(sphereModel.getName());
        }

        if (sphereModel.getOwner() != null) {

            if (!where.equals("")) {
                where = where + " AND ";
            }
            where = where + SphereDatabaseContract.CL_OWNER + " = ?";
            args.add(sphereModel.getOwner());
        }

        if (sphereModel.getObjectId() != null) {

            if (!where.equals("")) {
                where = where + " AND ";
            }
            where = where + SphereDatabaseContract.CL_OBJECT_ID + " = ?";
            args.add(sphereModel.getObjectId());
        }



    }

    /**
     * Helper function. Fill ContentValues object with all fields of the given Sphere object.
     *
     * @param sphereModel
     * @return ContentValues object with mapped Sphere attributes.
     */
    protected ContentValues buildContentValues(Sphere sphereModel) {

        ContentValues values = new ContentValues();
        values.put(SphereDatabaseContract.CL_NUM_IMAGES, sphereModel.getNumImages());
        values.put(SphereDatabaseContract.CL_IS_BEING_DOWNLOADED, sphereModel.isBeingDownloaded());
        values.put(SphereDatabaseContract.CL_PUBLIC, sphereModel.isPublic());
        values.put(SphereDatabaseContract.CL_SHARED, sphereModel.isShared());
        values.put(SphereDatabaseContract.CL_NAME, sphereModel.getName());
        // Creation date is formatted unconditionally, unlike the dates below, so a Sphere without
        // a creation date cannot be built into values.
        values.put(SphereDatabaseContract.CL_CREATION_DATE, AppUtils.getDateFormat().format(sphereModel.getCreationDate()));
        values.put(SphereDatabaseContract.CL_OWNER, sphereModel.getOwner());
        values.put(SphereDatabaseContract.CL_WHIRLII_DESCRIPTION, sphereModel.getWhirliiDescription());
        values.put(SphereDatabaseContract.CL_PRIVACY_MODE, sphereModel.getPrivacyMode());
        values.put(SphereDatabaseContract.CL_INITIAL_DOWNLOAD_COMPLETED, sphereModel.isInitialDownloadComplete());
        values.put(SphereDatabaseContract.CL_INITIAL_SYNC_DONE, sphereModel.isInitialSyncDone());
        values.put(SphereDatabaseContract.CL_LOCAL_SONG_PATH, sphereModel.getLocalSongPath());
        values.put(SphereDatabaseContract.CL_REMOTE_SONG_PATH, sphereModel.getRemoteSongPath());
        values.put(SphereDatabaseContract.CL_VENDOR_SPHERE, sphereModel.isVendorSphere());


        // Optional fields are added only when set, so an update keeps the row's stored value
        // instead of writing null over it.
        if (sphereModel.getModifiedAt() != null)
            values.put(SphereDatabaseContract.CL_MODIFIED_AT, AppUtils.getDateFormat().format(sphereModel.getModifiedAt()));
        if (sphereModel.getUpdatedAt() != null)
            values.put(SphereDatabaseContract.CL_UPDATED_AT, AppUtils.getDateFormat().format(sphereModel.getUpdatedAt()));
        if (sphereModel.getObjectId() != null)
            values.put(SphereDatabaseContract.CL_OBJECT_ID, sphereModel.getObjectId());



        return values;

    }

    /**
     * Insert given Sphere object to database
     *
     * @param sphereModel
     * @return long The SphereID of the inserted Sphere object.
     */
    public long insertSphere(Sphere sphereModel) {

        ContentValues values = buildContentValues(sphereModel);
        // Insert the new row, returning the primary key value of the new row
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long newRowId;
        // SQLiteDatabase.insert returns the new row ID, which is the _id primary key, or -1 if the
        // insert failed.
        newRowId = db.insert(
                SphereDatabaseContract.TABLE_NAME,
                null,
                values);
        return newRowId;

    }

    /**
     * Find a Sphere in the database given the primary key _id or SphereID.
     * Returns null if object is not found.
     *
     * @param _id
     * @return Sphere object
     */
    public Sphere getSphere(long _id) {


        SQLiteDatabase db = dbHelper.getReadableDatabase();

// Define 'where' part of query.
        String selection = SphereDatabaseContract.CL_SPHERE_ID + "= ?";
// Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(_id)};


        Cursor cursor = db.query(
                SphereDatabaseContract.TABLE_NAME,   // The table to query
                defaultProjection,             // The columns to return
                selection,                  // The columns for the WHERE clause
                selectionArgs,              // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );
        Sphere sphereModelToReturn = null;
        // moveToFirst is needed before reading a row; the count check keeps an empty result
        // returning null.
        cursor.moveToFirst();
        // Only the first row is used; _id is the primary key, so there is at most one.
        if (cursor.getCount() > 0) {
            sphereModelToReturn = getSphereFromCursor(cursor);
        }
        cursor.close();


        return sphereModelToReturn;
    }

    /**
     * Get Sphere object in database given the objectId. Returns null if no object was found.
     *
     * @param objectId
     * @return Sphere object
     */
    public Sphere getSphere(String objectId) {


        SQLiteDatabase db = dbHelper.getReadableDatabase();

// Define 'where' part of query.
        String selection = SphereDatabaseContract.CL_OBJECT_ID + "= ?";
// Specify arguments in placeholder order.
        String[] selectionArgs = {objectId};


        Cursor cursor = db.query(
                SphereDatabaseContract.TABLE_NAME,   // The table to query
                defaultProjection,             // The columns to return
                selection,                  // The columns for the WHERE clause
                selectionArgs,              // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );
        Sphere sphereModelToReturn = null;
        cursor.moveToFirst();
        // objectId has no unique constraint in the table definition, so when several rows share it
        // only the first one the query returns is used.
        if (cursor.getCount() > 0) {
            sphereModelToReturn = getSphereFromCursor(cursor);
        }
        cursor.close();


        return sphereModelToReturn;
    }

    /**
     * Get Sphere object represented by the given Sphere object.
     *
     * @param sphereModel
     * @return Sphere object
     */
    public Sphere getSphere(Sphere sphereModel) {

        // Looks up by SphereID only; the other fields of sphereModel are ignored.
        return getSphere(sphereModel.getSphereID());

    }

    /**
     * Returns the Spheres found in database that match the given Sphere object's attributes.
     * Not null-value attributes of the sphereModel given will be search.
     *
     * @param sphereModel
     * @return ArrayList of Sphere objects.
     */
    public ArrayList<Sphere> findSpheresByExample(Sphere sphereModel) {

        ArrayList<Sphere> spheresToReturn = new ArrayList<Sphere>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        fillArgsByExample(sphereModel);
        String selection = where;
// Specify arguments in placeholder order.
        String[] selectionArgs = new String[args.size()];
        // toArray fills the presized array in placeholder order so it lines up with the "?" marks
        // in where.
        selectionArgs = args.toArray(selectionArgs);
        Cursor cursor = db.query(
                SphereDatabaseContract.TABLE_NAME,   // The table to query
                defaultProjection,             // The columns to return
                selection,                  // The columns for the WHERE clause
                selectionArgs,              // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                spheresToReturn.add(getSphereFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return spheresToReturn;


    }

    /**
     * Get the Sphere objects owned by the current user, ordered by date.
     *
     * @return
     */
    public ArrayList<Sphere> getOwnedSpheres() {
        return getOwnedSpheres(OrderByType.DATE);
    }

    /**
     * Get owned spheres in given order (by name or date)
     *
     * @param orderByType
     * @return
     */
    public ArrayList<Sphere> getOwnedSpheres(OrderByType orderByType) {

        ArrayList<Sphere> spheresToReturn = null;
        // Returns null, not an empty list, when no user is logged in, so callers must check for
        // null.
        if (ParseUser.getCurrentUser() != null) {
            spheresToReturn = new ArrayList<Sphere>();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String selection = SphereDatabaseContract.CL_OWNER + " == ?";
// Specify arguments in placeholder order.
            String[] selectionArgs = {ParseUser.getCurrentUser().getObjectId()};

            // Default order is newest update first; NAME switches to alphabetical, and any other
            // value keeps the date order.
            String orderBy = SphereDatabaseContract.CL_UPDATED_AT + " desc";
            if (orderByType == OrderByType.NAME)
                orderBy = SphereDatabaseContract.CL_NAME + " asc";

            Cursor cursor = db.query(
                    SphereDatabaseContract.TABLE_NAME,   // The table to query
                    defaultProjection,             // The columns to return
                    selection,                  // The columns for the WHERE clause
                    selectionArgs,              // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    orderBy               // The sort order
            );
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    spheresToReturn.add(getSphereFromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return spheresToReturn;
    }

    /**
     * Check if there are at least one local Sphere object which this user is the owner
     * @return true if a local owned sphere is found
     */
    public boolean existsLocalOwnedSpheres() {
        if (ParseUser.getCurrentUser() == null)
            return false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection = SphereDatabaseContract.CL_OWNER + " == ?";
// Specify arguments in placeholder order.
        String[] selectionArgs = {ParseUser.getCurrentUser().getObjectId()};

        // Selects the constant 1 instead of real columns, since only the row count matters here.
        String[] defaultColum = {"1"};

        Cursor cursor = db.query(
                SphereDatabaseContract.TABLE_NAME,   // The table to query
                defaultColum,             // The columns to return
                selection,                  // The columns for the WHERE clause
                selectionArgs,              // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null              // The sort order
        );
        // The cursor is closed on both branches before returning.
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        else
            cursor.close();
        return false;
    }

    /**
     * Return shared Spheres (of other users)
     *
     * @return
     */
    public ArrayList<Sphere> getSharedSpheres() {
        return getSharedSpheres(OrderByType.DATE, null);
    }

    /**
     * Return shared Spheres of the user whose id is given
     *
     * @param userId
     * @return
     */
    public ArrayList<Sphere> getSharedSpheres(String userId) {
        return getSharedSpheres(OrderByType.DATE, userId);
    }

    /**
     * Return shared spheres in given order for the user whose id is given or null for any user
     *
     * @param orderByType
     * @param userId
     * @return
     */
    public ArrayList<Sphere> getSharedSpheres(OrderByType orderByType, String userId) {


        ArrayList<Sphere> spheresToReturn = null;
        if (ParseUser.getCurrentUser() != null) {
            spheresToReturn = new ArrayList<Sphere>();
            SQLiteDatabase db = dbHelper.getReadableDatabase();


            String selection;
            String[] selectionArgs;
            // A given userId returns that user's spheres; null returns spheres of every owner
            // except the current user. Rows with a null owner match neither case, because SQL
            // comparisons with NULL are never true.
            if (userId != null) {
                selection = SphereDatabaseContract.CL_OWNER + " = ?";
                selectionArgs = new String[]{userId};
            }
            else {
                selection = SphereDatabaseContract.CL_OWNER + " != ?";
                selectionArgs = new String[]{ParseUser.getCurrentUser().getObjectId()};
            }



            String orderBy = SphereDatabaseContract.CL_UPDATED_AT + " desc";
            if (orderByType == OrderByType.NAME)
                orderBy = SphereDatabaseContract.CL_NAME + " asc";

            Cursor cursor = db.query(
                    SphereDatabaseContract.TABLE_NAME,   // The table to query
                    defaultProjection,             // The columns to return
                    selection,                  // The columns for the WHERE clause
                    selectionArgs,              // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    orderBy               // The sort order
            );
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    spheresToReturn.add(getSphereFromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return spheresToReturn;
    }




    /**
     * Get all of the Sphere objects in the database.
     *
     * @return
     */
    public ArrayList<Sphere> getAllSpheres() {
        return getAllSpheres(OrderByType.DATE);
    }

    /**
     * Get all local spheres in given order (by name or date)
     *
     * @param orderByType
     * @return
     */
    public ArrayList<Sphere> getAllSpheres(OrderByType orderByType) {
        ArrayList<Sphere> spheresToReturn = new ArrayList<Sphere>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String orderBy = SphereDatabaseContract.CL_UPDATED_AT + " desc";
        if (orderByType == OrderByType.NAME)
            orderBy = SphereDatabaseContract.CL_NAME + " asc";

        Cursor cursor = db.query(
                SphereDatabaseContract.TABLE_NAME,   // The table to query
                defaultProjection,             // The columns to return
                null,                  // The columns for the WHERE clause
                null,              // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                orderBy               // The sort order
        );
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                spheresToReturn.add(getSphereFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return spheresToReturn;
    }

    /**
     * Delete sphere represented by given Sphere object.
     * It will find the database object that is represented by the SphereID
     * and delete it
     *
     * @param sphereModel
     */
    public void deleteSphere(Sphere sphereModel) {

        // A Sphere without an ID (-1) deletes nothing. Only the ID is copied into the query
        // object, so the delete can never widen to other fields.
        if (sphereModel.getSphereID() != -1) {
            Sphere query = new Sphere();
            query.setSphereID(sphereModel.getSphereID());
            deleteSpheresByExample(query);
        }

    }

    /**
     * Delete all Sphere objects from db that match parameters from given Sphere object.
     * There are no dependencies checked here, so this might be unsafe to use.
     *
     * @param sphereModel
     */
    public void deleteSpheresByExample(Sphere sphereModel) {

        // An example with no fields set produces an empty where clause, which deletes every row in
        // the table.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        fillArgsByExample(sphereModel);

        String whereClause = where;

// Specify arguments in placeholder order.
        String[] selectionArgs = new String[args.size()];
        selectionArgs = args.toArray(selectionArgs);

// Issue SQL statement.
        db.delete(SphereDatabaseContract.TABLE_NAME, whereClause, selectionArgs);

    }

    /**
     * Delete sphere with its dependencies (tiles, tileattachments, etc.)
     *
     * @param sphereModel
     */
    public void deleteWithDependencies(Sphere sphereModel) {

        TileDAO tileDAO = AppSingleton.getSingleton().getTileDAO();
        // Tiles are deleted before the sphere because tile.sphereID is a foreign key to sphere._id
        // and foreign keys are enforced on open; the other order would violate the constraint.
        tileDAO.deleteSphereTilesWithDependencies(sphereModel);
        deleteSphere(sphereModel);

    }

    /**
     * Performs a db query UPDATE command. It will find the database object
     * that is represented by the PK SphereID of the given sphereModel object And
     * update every column.
     *
     * @param sphereModel
     */
    public void updateSphere(Sphere sphereModel) {

        if (sphereModel.getSphereID() != -1) {
            // Both timestamps are set on the model before building the values, so the row and the
            // caller's object end up with the same time.
            sphereModel.setUpdatedAt(new Date());
            sphereModel.setModifiedAt(new Date());
            // Define 'where' part of query.
            String selection = SphereDatabaseContract.CL_SPHERE_ID + "= ?";
// Specify arguments in placeholder order.
            String[] selectionArgs = {String.valueOf(sphereModel.getSphereID())};

            ContentValues values = buildContentValues(sphereModel);

// Which row to update, based on the ID
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Every column from buildContentValues is written, including NAME and OWNER even when
            // they are null.
            db.update(
                    SphereDatabaseContract.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);
        } else {
            Log.d("msg", "Oops, sphere has no ID");
        }
    }

    /**
     * Compares the given Sphere object's attributes against Spheres in db and
     * updates values given in ContentValues.
     *
     * @param sphereModel
     * @param values
     */
    public void updateSpheresByExample(Sphere sphereModel, ContentValues values) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        fillArgsByExample(sphereModel);

        String whereClause = where;

        // Specify arguments in placeholder order.
        String[] selectionArgs = new String[args.size()];
        selectionArgs = args.toArray(selectionArgs);
        // The caller's ContentValues object is changed here to add the timestamps. An empty
        // example updates every row.
        values.put(SphereDatabaseContract.CL_UPDATED_AT, AppUtils.getDateFormat().format(new Date()));
        values.put(SphereDatabaseContract.CL_MODIFIED_AT, AppUtils.getDateFormat().format(new Date()));

// Issue SQL statement.
        db.update(SphereDatabaseContract.TABLE_NAME, values, whereClause, selectionArgs);


    }


}
