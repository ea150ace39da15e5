/*
 * Reads and writes rows of the tile attachment table through a shared SphereDBHelper, mapping each
 * row to a TileAttachment and back. Writes go through buildContentValues and reads go through
 * buildTileAttachmentFromCursor, which also loads the owning Tile through the TileDAO held by
 * AppSingleton. Deletes by example first fill the where and args fields in fillArgsByExample and
 * then read them at once, so those fields are scratch state shared between the two steps. Per-tile
 * lookups return null rather than an empty list when a tile has no attachments, and the count and
 * random-pick helpers build on that.
 */
package com.teldarel.socialsphere.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.AppUtils;
import com.teldarel.socialsphere.Tile;
import com.teldarel.socialsphere.TileAttachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TileAttachmentDAO {
	
	private SphereDBHelper dbHelper;
	/**
	 * Scratch WHERE clause and its bound arguments, rebuilt by each fillArgsByExample call and
	 * read right after by deleteByExample; another by-example call in between would overwrite
	 * them.
	 */
	private String where;
    private ArrayList<String> args ;
	
	public TileAttachmentDAO(Context context, SphereDBHelper _dbHelper) {
		dbHelper = _dbHelper;
	}
	
	public long insertTileAttachment(TileAttachment tileAttachment) {
		// Gets the data repository in write mode
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    
	    // Create a new map of values, where column names are the keys
	    ContentValues values = buildContentValues(tileAttachment);

	    // Insert the new row, returning the primary key value of the new row
	    long newRowId;
	    // SQLiteDatabase.insert returns the new row's _id, or -1 if the row could not be inserted;
	    // the ID is not among the values, so SQLite assigns it through AUTOINCREMENT.
	    newRowId = db.insert(
	             TileAttachmentDatabaseContract.TABLE_NAME,
	             null,
	              values);
	    Log.d("msg", "Insert TileAttachment " + newRowId);
	    
	    return newRowId;
	}
	
	public void updateTileAttachment(TileAttachment tileAttachment) {
		// Gets the data repository in write mode
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    
	    // Create a new map of values, where column names are the keys
	    ContentValues values = buildContentValues(tileAttachment);

	    // which row to update, based on the ID
		String selection = TileAttachmentDatabaseContract.CL_TILE_ATTACHMENT_ID + "= ?";
	    // The ID serves only as the filter and is not in the values, so the row's key never
	    // changes; if no row has this ID, 0 rows change and nothing is inserted.
	    String[] selectionArgs = { String.valueOf(tileAttachment.getTileAttachmentId()) };
	
	    int count = db.update(TileAttachmentDatabaseContract.TABLE_NAME, values, selection,selectionArgs);
	    Log.d("msg", "Update tile attachment affecte "+count + " rows");
	}

	public TileAttachment findTileAttachment(long id) {
		Log.d("DEBUG", "Get TileAttachment "+id);	    
	    SQLiteDatabase db = dbHelper.getReadableDatabase();

	    String selection = TileAttachmentDatabaseContract.CL_TILE_ATTACHMENT_ID + "= ?";

	    String[] selectionArgs = { String.valueOf(id) };

	    Cursor c = db.query(TileAttachmentDatabaseContract.TABLE_NAME, defaultProjection , selection , selectionArgs, null, null, null);
	    // With zero rows moveToFirst just returns false, and the count check below keeps
	    // tileAttachment null, so a missing ID yields null.
	    c.moveToFirst();
	    TileAttachment tileAttachment = null;
	    if (c.getCount() > 0) {
	    	tileAttachment = buildTileAttachmentFromCursor(c);
	    }
	    c.close();
	    
	    return tileAttachment;
	}
	
	public TileAttachment findTileAttachment(TileAttachment tileAttachment) {
		return findTileAttachment(tileAttachment.getTileAttachmentId());
	}

	/**
	 * The attachment must have a Tile set, because its ID is read without a null check; created-at
	 * is written as text through AppUtils.getDateFormat, and the reader parses it back with
	 * AppUtils.getDate.
	 */
	private ContentValues buildContentValues(TileAttachment tileAttachment) {
		ContentValues values = new ContentValues();
	    values.put(TileAttachmentDatabaseContract.CL_TILE_ID , tileAttachment.getTile().getTileID());
	    values.put(TileAttachmentDatabaseContract.CL_USER_ID , tileAttachment.getUserId());
	    values.put(TileAttachmentDatabaseContract.CL_OBJECT_ID , tileAttachment.getObjectId());
	    values.put(TileAttachmentDatabaseContract.CL_LOCAL_FILE_NAME , tileAttachment.getLocalFilename());
	    values.put(TileAttachmentDatabaseContract.CL_REMOTE_FILE_NAME , tileAttachment.getRemoteFilename());	    
	    values.put(TileAttachmentDatabaseContract.CL_PERSON_NAME , tileAttachment.getPersonName());	 	
	    values.put(TileAttachmentDatabaseContract.CL_CREATED_AT, AppUtils.getDateFormat().format(tileAttachment.getCreatedAt()));
	    return values;
	}
	
	private static final String[] defaultProjection  = {
		TileAttachmentDatabaseContract.CL_TILE_ATTACHMENT_ID,
		TileAttachmentDatabaseContract.CL_TILE_ID,
		TileAttachmentDatabaseContract.CL_USER_ID,
		TileAttachmentDatabaseContract.CL_OBJECT_ID,
	    TileAttachmentDatabaseContract.CL_LOCAL_FILE_NAME,
	    TileAttachmentDatabaseContract.CL_REMOTE_FILE_NAME,
		TileAttachmentDatabaseContract.CL_CREATED_AT,
	    TileAttachmentDatabaseContract.CL_PERSON_NAME,
		};

	/**
	 * Walks the cursor's own column names instead of fixed indexes, so only projected columns are
	 * copied, in any order. The tile ID triggers one extra getTile query per row, and that query
	 * yields an empty Tile rather than null when no tile matches.
	 */
	private TileAttachment buildTileAttachmentFromCursor(Cursor c) {
		TileAttachment tileAttachment = new TileAttachment();

		String[] columns = c.getColumnNames();
		for (String col : columns ) {
			if (col.equals(TileAttachmentDatabaseContract.CL_TILE_ATTACHMENT_ID)) {
			    tileAttachment.setTileAttachmentId(c.getLong(c.getColumnIndexOrThrow(col)));
			}
			else if (col.equals(TileAttachmentDatabaseContract.CL_TILE_ID)) {
			    tileAttachment.setTile(AppSingleton.getSingleton().getTileDAO().getTile(c.getLong(c.getColumnIndexOrThrow(col))));
			} 
			else if (col.equals(TileAttachmentDatabaseContract.CL_USER_ID)) { 
				tileAttachment.setUserId(c.getString(c.getColumnIndexOrThrow(col)));
			}
			else if (col.equals(TileAttachmentDatabaseContract.CL_OBJECT_ID)) {
				tileAttachment.setObjectId(c.getString(c.getColumnIndexOrThrow(col)));
			}
			else if (col.equals(TileAttachmentDatabaseContract.CL_LOCAL_FILE_NAME)) {
			    tileAttachment.setLocalFilename(c.getString(c.getColumnIndexOrThrow(col)));
			} 
			else if (col.equals(TileAttachmentDatabaseContract.CL_REMOTE_FILE_NAME)) {
			    tileAttachment.setRemoteFilename(c.getString(c.getColumnIndexOrThrow(col)));
			}
			else if (col.equals(TileAttachmentDatabaseContract.CL_PERSON_NAME)) {
			    tileAttachment.setPersonName(c.getString(c.getColumnIndexOrThrow(col)));
			}
			else if (col.equals(TileAttachmentDatabaseContract.CL_CREATED_AT)) {
				// A NULL createdAt leaves the attachment's default created-at instead of being
				// parsed.
				if (c.getString(c.getColumnIndexOrThrow(col)) != null) {
					tileAttachment.setCreatedAt(AppUtils.getDate(c.getString(c.getColumnIndexOrThrow(col))));
				}
			}
		}			    
		return tileAttachment;
	}	
	
	/**
	 * Returns null, not an empty list, when the tile has no attachments; otherwise each row
	 * becomes one TileAttachment in cursor order, so 3 matching rows give a list of size 3.
	 */
	public List<TileAttachment> getTileAttachmentsByTile(Tile tile) {
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
	
	    String selection = TileAttachmentDatabaseContract.CL_TILE_ID + "= ?";
	    String[] selectionArgs = { String.valueOf(tile.getTileID()) };
	
	    Cursor c = db.query(TileAttachmentDatabaseContract.TABLE_NAME, defaultProjection , selection , selectionArgs,
	    		null, null, null);
	    
	    List<TileAttachment> tilesAttachments = null;
	    if (c.getCount() > 0) {
	    	tilesAttachments = new ArrayList<TileAttachment>();
	    	c.moveToFirst();		
	    	do {
	    		TileAttachment tileAttachments = buildTileAttachmentFromCursor(c);
	    		tilesAttachments.add(tileAttachments);	
	    	} while (c.moveToNext());
	    }
	    c.close();		
	    return tilesAttachments;
	}
	
	public int getTileAttachmentsCountByTile(Tile tile) {
		List<TileAttachment> tilesAtt = getTileAttachmentsByTile(tile);
		int count = tilesAtt == null ? 0 : tilesAtt.size();
		Log.d("msg","Get TileAttachmentsCountByTile: "+count);
		return count;
	}
	
	public TileAttachment getRandomTileAttachmentByTile(Tile tile) {
		List<TileAttachment> tilesAtt = getTileAttachmentsByTile(tile);
		
		TileAttachment attachment = null;
		// A non-null list from getTileAttachmentsByTile always holds at least one element, so the
		// bound passed to nextInt is positive; with 3 attachments the index is 0, 1 or 2.
		if (tilesAtt != null) {
	        Random random = new Random();
			int index = random.nextInt(tilesAtt.size());
	        Log.d("msg", "Selected random tileAttachment at index "+index);
			attachment = tilesAtt.get(index);
		}
		return attachment;
	}
	
	/**
	 * The tile ID is used when a tile is set and its ID is not -1, and the attachment ID when it
	 * is neither -1 nor 0, joined by AND. Tile 7 and attachment 12 give "tileId = ? AND _id = ?"
	 * with args ["7", "12"]; with neither set, where stays empty and args has no entries.
	 */
	private void fillArgsByExample(TileAttachment tileAttachment) {
        where = "";
        args = new ArrayList<String>();
        
        Tile tile = tileAttachment.getTile();
        if (tile != null && tile.getTileID() != -1) {
	        where = where.concat(TileAttachmentDatabaseContract.CL_TILE_ID + " = ?" );
	        args.add(String.valueOf(tile.getTileID()));
        }
        
        if (tileAttachment.getTileAttachmentId() != -1 && tileAttachment.getTileAttachmentId() != 0) {
            if (!where.isEmpty())
                where = where.concat(" AND ");
            where = where.concat(TileAttachmentDatabaseContract.CL_TILE_ATTACHMENT_ID + " = ?" );
	        args.add(String.valueOf(tileAttachment.getTileAttachmentId()));
        }
	}
	
	/**
	 * SQLiteDatabase.delete treats an empty where as no filter, so an example with no usable tile
	 * or attachment ID matches every row of the table.
	 */
	public void deleteByExample(TileAttachment tileAttachment) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		fillArgsByExample(tileAttachment);
        String[] arrayArgs = new String[args.size()];
        String[] arrayArgs1 = args.toArray(arrayArgs);
        Log.d("msg", "Deleting tile attachments "+where+" "+args);
        int count = db.delete(TileAttachmentDatabaseContract.TABLE_NAME, where, arrayArgs1);    
        Log.d("msg", "Tile attachments deleted: "+count);				
	}
	
	/**
	 * Wraps the tile in a fresh attachment so that the filter comes from the tile ID; the tile's
	 * ID must not be -1 for it to narrow the delete.
	 */
	public void deleteByTile(Tile tile) {
		TileAttachment tileAttachment = new TileAttachment();
		tileAttachment.setTile(tile);
		deleteByExample(tileAttachment);
	}
}
