/*
 * Stores and loads Tile rows through a shared SphereDBHelper, converting between Tile objects and
 * column values in buildContentValues and getTileFromCursor. Single lookups, sphere listings and
 * by-example finds all read through the same fixed projection. The by-example find, update and
 * delete methods share the where and args fields, which fillArgsByExample fills just before each
 * use. deleteSphereTilesWithDependencies ties the tile and attachment tables together, removing
 * each tile's attachments through AppSingleton's TileAttachmentDAO before removing the tile
 * itself.
 */
package com.teldarel.socialsphere.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.AppUtils;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.Tile;

import java.util.ArrayList;
import java.util.List;

public class TileDAO {
	
    private SphereDBHelper dbHelper;
    /**
     * Scratch WHERE clause and bound arguments written by fillArgsByExample and read at once by
     * the by-example methods; each call rebuilds both, so they carry nothing between calls.
     */
    private String where;
    private ArrayList<String> args ;	
	
	public TileDAO(Context context, SphereDBHelper _dbHelper) {
		dbHelper = _dbHelper;
	}
		
	/**
	 * Columns read by every query here; getTileFromCursor copies only the columns it finds in the
	 * cursor, so any column left out of this list keeps the Tile's default.
	 */
	private static final String[] defaultProjection  = {
		TileDatabaseContract.CL_TILE_ID,
		TileDatabaseContract.CL_SPHERE_ID,
		TileDatabaseContract.CL_OBJECT_ID,
		
		TileDatabaseContract.CL_CREATED_AT,
		TileDatabaseContract.CL_MODIFIED_AT,
		TileDatabaseContract.CL_UPDATED_AT,
		TileDatabaseContract.CL_INITIAL_SYNC_DONE,
		
		TileDatabaseContract.CL_TILE_CREATION_DATE,
		TileDatabaseContract.CL_INDEX,
		TileDatabaseContract.CL_OWNER_ID,
		
		TileDatabaseContract.CL_TYPE,
		TileDatabaseContract.CL_TILE_DESCRIPTION,
		TileDatabaseContract.CL_TILE_TAGS,
		TileDatabaseContract.CL_LOCAL_MEDIA_URL,
		TileDatabaseContract.CL_ATTACHED_FILENAME,
		TileDatabaseContract.CL_LOCAL_MEDIA_SHORT_DURATION_URL, 
		TileDatabaseContract.CL_LOCAL_ATTACHED_SONG_URL,
		TileDatabaseContract.CL_ATTACHED_TEXT,
		
		TileDatabaseContract.CL_VENDOR_BUSINESS_INFO,
		TileDatabaseContract.CL_VENDOR_CATEGORY,
		TileDatabaseContract.CL_VENDOR_CONTACT,
		TileDatabaseContract.CL_VENDOR_DESCRIPTION,
		TileDatabaseContract.CL_VENDOR_EMAIL,
		TileDatabaseContract.CL_VENDOR_NAME,
		TileDatabaseContract.CL_VENDOR_SPECIAL_OFFER,
		TileDatabaseContract.CL_VENDOR_SPHERE_ID,		
		TileDatabaseContract.CL_VENDOR_FACEBOOK,					
	};
	
	/**
	 * Matches each cursor column name against the contract constants, so the projection's order
	 * does not matter and unknown columns are skipped. Date columns are parsed with
	 * AppUtils.getDate only when not NULL; a NULL leaves the Tile's default in place.
	 */
	private Tile getTileFromCursor(Cursor c) {
		Tile tile = new Tile();
		String[] columns = c.getColumnNames();
		for (String col : columns ) {
			if (col.equals(TileDatabaseContract.CL_ATTACHED_FILENAME)) {
				tile.setAttachedFilename(c.getString(c.getColumnIndexOrThrow(col)));
			} else
			if (col.equals(TileDatabaseContract.CL_ATTACHED_TEXT)) {
				tile.setAttachedText(c.getString(c.getColumnIndexOrThrow(col)));
			} else							
			if (col.equals(TileDatabaseContract.CL_CREATED_AT)) {
		    	String dateStr = c.getString(c.getColumnIndexOrThrow(col));
		    	if (dateStr != null) {
		    		tile.setCreatedAt(AppUtils.getDate(dateStr));
		    	}
		    } else
			if (col.equals(TileDatabaseContract.CL_INDEX)) {
				tile.setIndex(c.getInt(c.getColumnIndexOrThrow(col)));
			} else							
			if (col.equals(TileDatabaseContract.CL_LOCAL_MEDIA_SHORT_DURATION_URL)) {
				tile.setLocalMediaShortDurationURL(c.getString(c.getColumnIndexOrThrow(col)));
			} else							
			if (col.equals(TileDatabaseContract.CL_LOCAL_MEDIA_URL)) {
				tile.setLocalMediaURL(c.getString(c.getColumnIndexOrThrow(col)));
			} else
			if (col.equals(TileDatabaseContract.CL_MODIFIED_AT)) {
				String modifiedAtStr = c.getString(c.getColumnIndexOrThrow(col));
				if (modifiedAtStr != null)
					tile.setModifiedAt(AppUtils.getDate(modifiedAtStr));
			} else
			if (col.equals(TileDatabaseContract.CL_OBJECT_ID)) {
				tile.setObjectId(c.getString(c.getColumnIndexOrThrow(col)));
			} else							
			if (col.equals(TileDatabaseContract.CL_OWNER_ID)) {
				tile.setOwnerID(c.getString(c.getColumnIndexOrThrow(col)));
			} else							
			if (col.equals(TileDatabaseContract.CL_SPHERE_ID)) {
				tile.setSphereID(c.getInt(c.getColumnIndexOrThrow(col))); 
			} else							
			if (col.equals(TileDatabaseContract.CL_TILE_CREATION_DATE)) { 
				String tileCreationDateStr = c.getString(c.getColumnIndexOrThrow(col));
				if (tileCreationDateStr != null) {
					tile.setTileCreationDate(AppUtils.getDate(tileCreationDateStr));
				}
			} else							
			if (col.equals(TileDatabaseContract.CL_TILE_DESCRIPTION)) { 
				tile.setTileDescription(c.getString(c.getColumnIndexOrThrow(col))); 
			} else							
			if (col.equals(TileDatabaseContract.CL_TILE_ID)) {
				tile.setTileID(c.getInt(c.getColumnIndexOrThrow(col))); 
			} else							
			if (col.equals(TileDatabaseContract.CL_TILE_TAGS)) {
				tile.setTileTags(c.getString(c.getColumnIndexOrThrow(col))); 
			} else							
			if (col.equals(TileDatabaseContract.CL_TYPE)) {
				// The stored integer is used as an ordinal into TileType.values(), so 2 selects
				// the third constant, and a value outside the enum's range throws
				// ArrayIndexOutOfBoundsException.
				tile.setType(TileType.values()[c.getInt(c.getColumnIndexOrThrow(col))]);
			} else							
			if (col.equals(TileDatabaseContract.CL_UPDATED_AT)) {
				String updatedAtStr = c.getString(c.getColumnIndexOrThrow(col));
				if (updatedAtStr != null)
					tile.setUpdatedAt(AppUtils.getDate(updatedAtStr));
			} else
			if (col.equals(TileDatabaseContract.CL_INITIAL_SYNC_DONE)) {
				// Only 1 reads as true; 0, NULL (which getInt returns as 0) and any other number
				// read as false.
				tile.setInitialSyncDone(c.getInt(c.getColumnIndexOrThrow(col)) == 1 ? true :false);
			} else
			if (col.equals(TileDatabaseContract.CL_LOCAL_ATTACHED_SONG_URL)) {
				tile.setLocalAttachedSongURL(c.getString(c.getColumnIndexOrThrow(col)));
			} else
			if (col.equals(TileDatabaseContract.CL_VENDOR_BUSINESS_INFO)) {
				tile.setVendorBusinessInfo(c.getString(c.getColumnIndexOrThrow(col)));
			} else
			if (col.equals(TileDatabaseContract.CL_VENDOR_CATEGORY)) {
				tile.setVendorCategory(c.getString(c.getColumnIndexOrThrow(col)));
			} else
			if (col.equals(TileDatabaseContract.CL_VENDOR_CONTACT)) {
				tile.setVendorContact(c.getString(c.getColumnIndexOrThrow(col)));
			} else
			if (col.equals(TileDatabaseContract.CL_VENDOR_DESCRIPTION)) {
				tile.setVendorDescription(c.getString(c.getColumnIndexOrThrow(col)));
			} else
			if (col.equals(TileDatabaseContract.CL_VENDOR_EMAIL)) {
				tile.setVendorEmail(c.getString(c.getColumnIndexOrThrow(col)));
			} else
			if (col.equals(TileDatabaseContract.CL_VENDOR_NAME)) {
				tile.setVendorName(c.getString(c.getColumnIndexOrThrow(col)));
			} else
			if (col.equals(TileDatabaseContract.CL_VENDOR_SPECIAL_OFFER)) {
				tile.setVendorSpecialOffer(c.getString(c.getColumnIndexOrThrow(col)));
			} else
			if (col.equals(TileDatabaseContract.CL_VENDOR_SPHERE_ID)) {
				tile.setVendorSphereId(c.getString(c.getColumnIndexOrThrow(col)));
			} else
			if (col.equals(TileDatabaseContract.CL_VENDOR_FACEBOOK)) {
				tile.setVendorFacebook(c.getString(c.getColumnIndexOrThrow(col)));
			}
		}
		return tile;
	}
	
	
	
	/**
	 * Treats -1 as not set: a tile ID other than -1 adds a tile-ID condition, and a sphere ID
	 * other than -1 adds a sphere-ID condition, joined by AND. Tile ID 5 and sphere ID 2 give two
	 * placeholders with args ["5", "2"]. If both are -1, where stays empty, which query, update
	 * and delete all treat as no filter.
	 */
	private void fillArgsByExample(Tile tile) {
        where = "";
        args = new ArrayList<String>();
        if (tile.getTileID() != -1) {
	        where = where.concat(TileDatabaseContract.CL_TILE_ID + " = ?" );
	        args.add(String.valueOf(tile.getTileID()));
        }
        if (tile.getSphereID() != -1) {
            if (!where.isEmpty())
                where = where.concat(" AND ");
	        where = where.concat(TileDatabaseContract.CL_SPHERE_ID + " = ?" );
	        args.add(String.valueOf(tile.getSphereID()));
        }		
	}	
	
	/**
	 * Returns the row ID that SQLite assigns, or -1 on failure; the tile's own ID is not among the
	 * values, so the caller has to take the ID from this result.
	 */
	public long insertTile(Tile tile) {
		// Gets the data repository in write mode
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    // Create a new map of values, where column names are the keys
	    ContentValues values = buildContentValues(tile);
	    // Insert the new row, returning the primary key value of the new row
	    long newRowId;
	    newRowId = db.insert(
	             TileDatabaseContract.TABLE_NAME,
	             null,
	              values);
	    return newRowId;
	}
	
	/**
	 * Optional dates are put only when not null, so on update a null date leaves the stored value
	 * unchanged instead of clearing it. The tile ID is never included, which keeps updates from
	 * changing the key.
	 */
	protected ContentValues buildContentValues(Tile tile) {
	  ContentValues values = new ContentValues();
	  values.put(TileDatabaseContract.CL_SPHERE_ID , tile.getSphereID());
	  values.put(TileDatabaseContract.CL_INDEX , tile.getIndex());
	  values.put(TileDatabaseContract.CL_OBJECT_ID , tile.getObjectId());
	  if (tile.getCreatedAt() != null)
		  values.put(TileDatabaseContract.CL_CREATED_AT, AppUtils.getDateFormat().format(tile.getCreatedAt()));
	  if (tile.getModifiedAt() != null)
		  values.put(TileDatabaseContract.CL_MODIFIED_AT , AppUtils.getDateFormat().format(tile.getModifiedAt())); 
	  if (tile.getUpdatedAt() != null)
		  values.put(TileDatabaseContract.CL_UPDATED_AT , AppUtils.getDateFormat().format(tile.getUpdatedAt())); 
	  
	  if (tile.getTileCreationDate() != null) 
		  values.put(TileDatabaseContract.CL_TILE_CREATION_DATE , AppUtils.getDateFormat().format(tile.getTileCreationDate()));
	  values.put(TileDatabaseContract.CL_INDEX , tile.getIndex());
	  values.put(TileDatabaseContract.CL_OWNER_ID , tile.getOwnerID());
	  values.put(TileDatabaseContract.CL_TYPE , tile.getType().toString());
	  values.put(TileDatabaseContract.CL_TILE_DESCRIPTION , tile.getTileDescription());
	  values.put(TileDatabaseContract.CL_TILE_TAGS, tile.getTileTags());
	  values.put(TileDatabaseContract.CL_LOCAL_MEDIA_URL , tile.getLocalMediaURL());
	  values.put(TileDatabaseContract.CL_ATTACHED_FILENAME, tile.getAttachedFilename());
	  values.put(TileDatabaseContract.CL_LOCAL_MEDIA_SHORT_DURATION_URL , tile.getLocalMediaShortDurationURL());
	  values.put(TileDatabaseContract.CL_ATTACHED_TEXT , tile.getAttachedText());
	  // ContentValues keeps the boolean, and Android binds it to SQLite as 1 or 0, the values that
	  // getTileFromCursor maps back.
	  values.put(TileDatabaseContract.CL_INITIAL_SYNC_DONE , tile.isInitialSyncDone());
	  values.put(TileDatabaseContract.CL_LOCAL_ATTACHED_SONG_URL , tile.getLocalAttachedSongURL());
	  
	  values.put(TileDatabaseContract.CL_VENDOR_BUSINESS_INFO , tile.getVendorBusinessInfo());
	  values.put(TileDatabaseContract.CL_VENDOR_CATEGORY , tile.getVendorCategory());
	  values.put(TileDatabaseContract.CL_VENDOR_CONTACT , tile.getVendorContact());
	  values.put(TileDatabaseContract.CL_VENDOR_DESCRIPTION , tile.getVendorDescription());
	  values.put(TileDatabaseContract.CL_VENDOR_EMAIL , tile.getVendorEmail());
	  values.put(TileDatabaseContract.CL_VENDOR_NAME , tile.getVendorName());
	  values.put(TileDatabaseContract.CL_VENDOR_SPECIAL_OFFER , tile.getVendorSpecialOffer());
	  values.put(TileDatabaseContract.CL_VENDOR_SPHERE_ID , tile.getVendorSphereId());
	  values.put(TileDatabaseContract.CL_VENDOR_FACEBOOK , tile.getVendorFacebook());
	  return values;
	}     	
	
	/**
	 * A missing ID yields a newly constructed Tile, never null, so callers must detect absence
	 * from its fields rather than with a null check.
	 */
	public Tile getTile(long tileID) {
	    Log.d("DEBUG", "getTile "+tileID);
	    SQLiteDatabase db = dbHelper.getReadableDatabase();

	    String selection = TileDatabaseContract.CL_TILE_ID + "= ?";

	    String[] selectionArgs = { String.valueOf(tileID) };

	    Cursor c = db.query(TileDatabaseContract.TABLE_NAME, defaultProjection , selection , selectionArgs, null, null, null);
	    c.moveToFirst();
	    Tile tile = new Tile();
	    if (c.getCount() > 0) {
	    	tile = getTileFromCursor(c);
	    }
	    c.close();
	    return tile;
	}
	
	public Tile getTile(Tile tile) {
		return getTile(tile.getTileID());
	}
	
	/**
	 * Returns the sphere's tiles sorted by stored index ascending, so indexes 2, 0, 1 come back as
	 * 0, 1, 2, and returns an empty list, not null, when none match. Each tile also gets the
	 * passed Sphere object set on it, which getTileFromCursor does not do by itself.
	 */
	public ArrayList<Tile> getTilesOfSphere(Sphere sphere) {
	   SQLiteDatabase db = dbHelper.getReadableDatabase();
	
	    String selection = TileDatabaseContract.CL_SPHERE_ID + "= ?";
	    String[] selectionArgs = { String.valueOf(sphere.getSphereID()) };
	    String orderby = TileDatabaseContract.CL_INDEX + " ASC";
	    Cursor c = db.query(TileDatabaseContract.TABLE_NAME, defaultProjection , selection , selectionArgs, null, null, orderby);
	    ArrayList<Tile> tiles = new ArrayList<Tile>();
	    Log.d("msg", "Cursor.getCount(): "+c.getCount());
	    if (c.getCount() > 0) {
	    	c.moveToFirst();		
	    	do {
	    		Tile tile = getTileFromCursor(c);
	    		tile.setSphere(sphere);
	    		tiles.add(tile);	
	    	} while (c.moveToNext());
	    }		
	    c.close();		
	    return tiles;						
	}	
	
	public ArrayList<Tile> findTilesByExample(Tile tile) {
		ArrayList<Tile> tiles = new ArrayList<Tile>();
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
	    fillArgsByExample(tile);
        String[] arrayArgs = new String[args.size()];
        String[] arrayArgs1 = args.toArray(arrayArgs);

		Log.d("DEBUG", "where "+where);
		for (String str : arrayArgs1) {
			Log.d("DEBUG", " arg "+str);
		}

		// The query builder only renders the SQL text for the debug log; the rows come from the
		// db.query call below, which binds the same where and args.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables( TileDatabaseContract.TABLE_NAME );
		String sql = qb.buildQuery( defaultProjection, where , null , null , null, null );
		Log.d("DEBUG", sql);        
        Cursor c = db.query(TileDatabaseContract.TABLE_NAME, defaultProjection , where , arrayArgs1, null, null, null);
	    if (c.getCount() > 0) {
	    	c.moveToFirst();		
	    	do {
	    		tiles.add(getTileFromCursor(c));	
	    	} while (c.moveToNext());
	    }		
	    c.close();
		return tiles;		
	}	
	
	/**
	 * A tile whose ID is -1 is skipped entirely. Otherwise a fresh example holding only that ID is
	 * passed on, so the caller's sphere ID is not copied into the filter.
	 */
	public void deleteTile(Tile tile) {
		if (tile.getTileID() != -1) {
			Tile example = new Tile();
			example.setTileID(tile.getTileID());
			deleteTilesByExample(example);
		}
	}
	
	public void deleteTilesByExample(Tile tile) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		fillArgsByExample(tile);
        String[] arrayArgs = new String[args.size()];
        String[] arrayArgs1 = args.toArray(arrayArgs);
        int affectedCount = db.delete(TileDatabaseContract.TABLE_NAME, where, arrayArgs1);
        Log.d("msg", "Tiles deleted: "+affectedCount);
	}	
	
	/**
	 * For each tile of the sphere, attachments are deleted before the tile, so no attachment row
	 * is left pointing through its tileId foreign key at a removed tile.
	 */
	public void deleteSphereTilesWithDependencies(Sphere sphere) {
		
		TileAttachmentDAO tileAttDao = AppSingleton.getSingleton().getTileAttachmentDAO();
		
		List<Tile> tiles2Del = getTilesOfSphere(sphere);		
		for (Tile tileToDel : tiles2Del) {
			 tileAttDao.deleteByTile(tileToDel);
			 deleteTile(tileToDel);
		}
	}
	
	public void updateTile(Tile tile) {
		// Updates by ID only; a tile with ID -1 is logged and nothing is written.
		if (tile.getTileID() != -1) {
			// which row to update, based on the ID
			String selection = TileDatabaseContract.CL_TILE_ID + "= ?";
			String[] selectionArgs = { String.valueOf(tile.getTileID()) };
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = buildContentValues(tile);
			db.update(TileDatabaseContract.TABLE_NAME, values, selection, selectionArgs);
		} else {
			Log.d("msg", "Ooops, tile has no ID");
		}
	}
	
	/**
	 * Writes the caller's values, not values built from the example, to every row that matches the
	 * example's filter; the example only decides which rows change.
	 */
	public void updateTilesByExample(Tile tile, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		fillArgsByExample(tile);
        String[] arrayArgs = new String[args.size()];
        String[] arrayArgs1 = args.toArray(arrayArgs);
        db.update(TileDatabaseContract.TABLE_NAME, values, where, arrayArgs1);
	}
}
