/*
 * Models one photo sphere as a grid of tiles that lives in three places: a local database row
 * reached through the DAOs, JPEG files in the app's private storage named from getStoragePrefix,
 * and a Parse object of class "SphereEntity_test" built lazily by getRemoteObject. New spheres and
 * tiles are inserted locally first, then copied to the remote object by fillBasicRemoteProperties
 * and createRemoteTilesWithBasicProperties, and their files are pushed by uploadFiles.
 * loadRemoteObject runs the reverse path on a worker thread: it fetches the remote sphere and its
 * tiles, attaches each remote tile to the local tile with the same objectId, and fills the likes
 * and comments caches. Those caches are lists kept parallel to the tiles list by position, so
 * every method that adds or removes a tile also adds or removes a cache slot at the same position.
 */
package com.teldarel.socialsphere;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.teldarel.socialsphere.WhirliiNotifications.Type;
import com.teldarel.socialsphere.activities.BaseSocialActivity;
import com.teldarel.socialsphere.db.SphereDAO;
import com.teldarel.socialsphere.db.TileDAO;
import com.teldarel.socialsphere.db.TileType;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;
import com.teldarel.socialsphere.utilities.VideoUtils;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public class Sphere {

	
	/**
	 * Same value as SPHERE_PRIVACY_PRIVATE, so a default sphere is owner-only; no constant uses
	 * the value 2.
	 */
	public static final int SPHERE_PRIVACY_DEFAULT = 1;
	
	public static final int SPHERE_PRIVACY_PRIVATE = 1;

	/**
	 * setupACL has no case for this mode, so a group sphere gets the same owner-only ACL as a
	 * private one; access for other users is granted per user by shareWithUsersImplementation.
	 */
	public static final int SPHERE_PRIVACY_GROUP = 3;

	public static final int SPHERE_PRIVACY_PUBLIC_VIEW_ONLY = 4;

	public static final int SPHERE_PRIVACY_PUBLIC = 5;

	public static final String NOTIF_SPHERE_LOADED_CHAT_MESSAGES = "NOTIF_LOADED_CHAT_MESSAGES";
	/**
	 * Passed as the size limit to BitmapUtils.decodeFileWithoutForcingSquare when full-resolution
	 * tile pictures are written locally.
	 */
	public static final int MAX_PICTURE_RESOLUTION = 750;


	/**
	 * Returns null for a null list rather than an empty one; otherwise each sphere gets one
	 * wrapper, in the same order as the input.
	 */
	public static List<SphereParseObjectUnion> transformInParseObjectUnionList(
			List<Sphere> spheres) {
		List<SphereParseObjectUnion> listToReturn = null;
		if (spheres == null) {
			return null;
		}
		listToReturn = new ArrayList<SphereParseObjectUnion>();
		for (Sphere sphere : spheres) {
			listToReturn.add(new SphereParseObjectUnion(sphere));
		}
		return listToReturn;
	}

	/**
	 * Compared with the current user's objectId in isCurrUserTheOwner, and also written to the
	 * remote object as an "ownerUser" pointer.
	 */
	protected String owner; //objectId of the ParseUser who created the sphere
	protected String name;
	protected String whirliiDescription;

	/**
	 * Set at creation and read back from the remote "numimages" field; the atlas page count is
	 * derived from this value, not from the size of tiles.
	 */
	protected int numImages;

	/**
	 * One of the SPHERE_PRIVACY_* values; it drives setupACL and the isGroupSphere and isPrivate
	 * checks.
	 */
	protected int privacyMode;

	/**
	 * Created on demand by getRemoteObject and replaced by loadFromParseObject and
	 * loadRemoteObject; the worker thread in loadRemoteObject assigns it without any locking.
	 */
	protected ParseObject remoteObject;

	protected Date creationDate;
	protected Date modifiedAt;
	protected Date updatedAt;
	protected String objectId;
	
	protected String localSongPath;
	protected String remoteSongPath;
	
	protected boolean isPublic;
	protected boolean isShared;

	/**
	 * Local database row id; -1 until createNewSphere stores the value returned by insertSphere.
	 * It is also part of every local file name via getStoragePrefix.
	 */
	protected long sphereID;

	/**
	 * Position in this list must match the slot in cachedLikes and cachedComments, and for locally
	 * created tiles it also matches Tile.getIndex, which sets the picture file name.
	 */
	protected ArrayList<Tile> tiles;

	protected Bitmap preview;
	protected int numOfComments = 0;
	/**
	 * A sphere built here has no local row yet; getStoragePrefix yields "sphere_-1_" until an id
	 * is assigned.
	 */
	public Sphere() {
		setSphereID(-1);

	}
	
	public long getSphereID() {
		return sphereID;
	}

	public void setSphereID(long _sphereID) {
		this.sphereID = _sphereID;
	}

	public ArrayList<Tile> getTiles() {
		return tiles;
	}

	public void setTiles(ArrayList<Tile> tiles) {
		this.tiles = tiles;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String _name) {
		this.name = _name;
	}

	public String getWhirliiDescription() {
		return whirliiDescription;
	}

	public void setWhirliiDescription(String _whirliiDescription) {
		this.whirliiDescription = _whirliiDescription;
	}
		
	public int getPrivacyMode() {
		return this.privacyMode;
	}

	public void setPrivacyMode(int _privacyMode) {
		this.privacyMode = _privacyMode;
	}
	
	public Date getCreationDate() {
		return this.creationDate;
	}

	public void setCreationDate(Date _creationDate) {
		this.creationDate = _creationDate;
	}

	public Date getModifiedAt() {
		return this.modifiedAt;
	}

	public void setModifiedAt(Date _modifiedAt) {
		this.modifiedAt = _modifiedAt;
	}

	public Date getUpdatedAt() {
		return this.updatedAt;
	}

	public void setUpdatedAt(Date _updatedAt) {
		this.updatedAt = _updatedAt;
	}

	public Bitmap getPreview() {
		return preview;
	}

	public void setPreview(Bitmap _preview) {
		this.preview = _preview;
	}

	public int getNumImages() {
		return numImages;
	}

	public void setNumImages(int _numImages) {
		this.numImages = _numImages;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String _objectID) {
		objectId = _objectID;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean _isPublic) {
		isPublic = _isPublic;
	}
	
	public boolean isShared() {
		return isShared;
	}

	public void setShared(boolean _isShared) {
		isShared = _isShared;
	}

	
	/**
	 * Set to false at the start of loadRemoteObject and to true only after the remote tiles are
	 * matched and the social caches are requested; it stays false if the remote fetch throws.
	 */
	protected boolean remoteDataLoaded;
	protected boolean isBeingDownloaded;
	/**
	 * Flags for download progress; this class only stores and returns them, and the code that sets
	 * them is outside this file.
	 */
	protected boolean isInitialDownloadComplete;
	public boolean isBeingDownloaded() {
		return isBeingDownloaded;
	}

	public void setBeingDownloaded(boolean _isBeingDownloaded) {
		this.isBeingDownloaded = _isBeingDownloaded;
	}
	
	public boolean isInitialDownloadComplete() {
		return isInitialDownloadComplete;
	}
	
	public boolean isVendorSphere() {
		return isVendorSphere;
	}
	
	public void setInitialDownloadComplete(boolean _isInitialDownloadComplete) {
		this.isInitialDownloadComplete = _isInitialDownloadComplete;
	}

	/**
	 * Read by loadRemoteObject to choose between resuming the first upload of the whole sphere and
	 * sending only the tiles that have not been synced yet.
	 */
	protected boolean isInitialSyncDone;

	public boolean isInitialSyncDone() {
		return isInitialSyncDone;
	}

	public void setInitialSyncDone(boolean _initialSyncDone) {
		this.isInitialSyncDone = _initialSyncDone;
	}
	
	public String getOwner() {
		return owner;
	}
	
	public void setOwner(String _owner) {
		this.owner = _owner;
	}
	
	public String getLocalSongPath() {
		return localSongPath;
	}
	
	public void setLocalSongPath(String _localSongPath) {
		this.localSongPath = _localSongPath;
	}
	
	public String getRemoteSongPath() {
		return remoteSongPath;
	}
	
	public void setRemoteSongPath(String _remoteSongPath) {
		this.remoteSongPath = _remoteSongPath;
	}

	public void setVendorSphere(boolean _isVendorSphere) {
		this.isVendorSphere = _isVendorSphere;
	}

	protected boolean isVendorSphere;
	
	/**
	 * Keyed by user objectId; filled by addProfilePictureToCache, which keeps the first entry seen
	 * for each user.
	 */
	protected Map<String, ParseFile> cachedProfilePictures;
	
	public Map<String, ParseFile> getCachedProfilePictures() {
		return cachedProfilePictures;
	}
	
	public void setCachedProfilePictures(
			Map<String, ParseFile> cachedProfilePictures) {
		this.cachedProfilePictures = cachedProfilePictures;
	}
	
	/**
	 * Does nothing while the map is still null; otherwise it empties the map and then swaps in a
	 * new empty map, so any caller still holding the old map sees it empty.
	 */
	public void clearCachedProfilePictures() {
		if(cachedProfilePictures != null) {
			cachedProfilePictures.clear();
			cachedProfilePictures = new HashMap<String, ParseFile>();
		}
	}

	public int getNumOfComments() {
		return numOfComments;
	}

	public void setNumOfComments(int numOfComments) {
		this.numOfComments = numOfComments;
	}

	public void print() {
		Log.d("DEBUG", "Sphere.print " + " ID: " + this.sphereID + " name "
				+ this.name + " whirliiDesc " + this.whirliiDescription
				+ " creationDate " + this.creationDate + " modifiedAt "
				+ this.modifiedAt + " updatedAt " + this.updatedAt
				+ " numImages " + this.numImages + " objectID " + this.objectId
				+ " public " + this.isPublic + " isBeingDownloaded "
				+ this.isBeingDownloaded + " isShared " + this.isShared
				+ " owner " + this.owner);
	}
	/**
	 * Requires a logged-in ParseUser, since getCurrentUser is dereferenced for the owner and for
	 * every tile. Only the local database is written: the sphere row first, so its id can be
	 * stamped on each tile, then numOfImages picture tiles with indices 0 to numOfImages-1. A
	 * failed sphere insert is only logged, and the negative id is still given to the sphere and
	 * its tiles.
	 */
	public static Sphere createNewSphere(String sphereName,
			 String description, int privacyMode, int numOfImages, String songPath) {
		System.out.println("Sphere::createNewSphere");
		Sphere sphere = new Sphere();
		sphere.setName(sphereName);
		sphere.setWhirliiDescription(description);
		sphere.setCreationDate(new Date());
		sphere.setOwner(ParseUser.getCurrentUser().getObjectId());
		sphere.setShared(false);
		sphere.setUpdatedAt(new Date());
		sphere.setPublic(false);
		sphere.setPrivacyMode(privacyMode);
		sphere.setNumImages(numOfImages);
		sphere.setLocalSongPath(songPath);
		sphere.setNumOfComments(0);
		SphereDAO dao = AppSingleton.getSingleton().getSphereDAO();
		TileDAO tileDao = AppSingleton.getSingleton().getTileDAO();
		long id = dao.insertSphere(sphere);
		// Assigned before the tile loop because every tile's sphereID must hold this row id.
		sphere.sphereID = id;
		if(id < 0) {
			Log.d("msg", "Error inserting sphere on local database");
		}
		ArrayList<Tile> tiles = new ArrayList<Tile>();
		for(int i=0;i<numOfImages;i++) {
			Tile tile = new Tile();
			tile.setIndex(i);
			tile.setType(TileType.TILE_TYPE_PICTURE);
			tile.setSphereID(id);
			tile.setCreatedAt(new Date());
			tile.setModifiedAt(new Date());
			tile.setUpdatedAt(new Date());
			// false marks the tile as not yet uploaded, which is what getUnsynchedTiles and the
			// resend check in loadRemoteObject look for.
			tile.setInitialSyncDone(false);
			tile.setOwnerID(ParseUser.getCurrentUser().getObjectId());
			tile.setSphere(sphere);
			// A tile whose insert fails keeps its default tile id but is still added to the list,
			// so the in-memory sphere and the database can then differ in tile count.
			long tileId = tileDao.insertTile(tile);
			if(tileId >= 0) {
				tile.setTileID(tileId);
			} else {
				System.out.println("Failed inserting tile");
			}
			tiles.add(tile);
		}		
		sphere.setTiles(tiles);
		return sphere;
	}
	
	/**
	 * Builds a local tile from a fetched remote tile and marks it as already synced, since its
	 * data came from the server. The tile is inserted in the database only when doInsert is set,
	 * and is appended to tiles only when addToTilesArray is set.
	 */
	public Tile createTileFromRemote(ParseObject tileRemote, boolean addToTilesArray, int index, boolean doInsert) {
		Tile tileToAdd = new Tile();
		tileToAdd.loadFromParseObject(tileRemote, index);
		tileToAdd.setSphereID(this.getSphereID());
		tileToAdd.setInitialSyncDone(true);
		tileToAdd.setSphere(this);
		if(doInsert)
			tileToAdd.insertOnDB();
		if(addToTilesArray) {
			if(tiles == null)
				tiles = new ArrayList<>();
			tiles.add(tileToAdd);
		}
		// Only cachedComments is checked, but a slot is appended to both caches so they stay
		// parallel to tiles; cachedLikes is expected to exist whenever cachedComments does, as
		// loadLikesAndCommentsCacheEmptyData creates both.
		if (cachedComments != null) {
			cachedComments.add(new ArrayList<CommentObject>());
			cachedLikes.add(new ArrayList<LikeObject>());
		}
		return tileToAdd;
	}
	
	/**
	 * Example: sphereID 12 gives "sphere_12_", so picture index 0 is stored as
	 * "sphere_12_pic_1.jpg" and the preview as "sphere_12_preview.jpg".
	 */
	public String getStoragePrefix() {
		return new String("sphere_" + this.sphereID + "_");
	}
	
	/**
	 * Appends new tiles after the existing ones and inserts each in the local database. tileTypes
	 * must hold at least numOfNewTiles entries, and so must paths when any tile is a video; tiles,
	 * cachedComments and cachedLikes must already be non-null. Example: with 8 existing tiles and
	 * 2 new ones, the new indices are 8 and 9, and a video at index 8 gets the attached file name
	 * "tile_8." plus the extension of its path.
	 */
	public ArrayList<Tile> createNewTilesObjects(int numOfNewTiles, ArrayList<TileType> tileTypes, ArrayList<String> paths) {
		ArrayList<Tile> newTiles = new ArrayList<Tile>();
		TileDAO tileDao = AppSingleton.getSingleton().getTileDAO();
		// The first new index equals the current tile count, keeping indices dense so they match
		// list positions and picture file numbers.
		int index = tiles.size();
		for(int i=0;i<numOfNewTiles;i++) {
			Tile tile = new Tile();
			tile.setIndex(index + i);
			tile.setType(tileTypes.get(i));
			tile.setSphereID(this.getSphereID());
			tile.setCreatedAt(new Date());
			tile.setModifiedAt(new Date());
			tile.setUpdatedAt(new Date());
			tile.setInitialSyncDone(false);
			tile.setOwnerID(ParseUser.getCurrentUser().getObjectId());
			tile.setSphere(this);
			if(tile.getType() == TileType.TILE_TYPE_VIDEO) {
				tile.setLocalMediaURL(paths.get(i));
				tile.setAttachedFilename("tile_" + tile.getIndex() + "." + VideoUtils.getExtension(tile.getLocalMediaURL()));
			}
			long tileId = tileDao.insertTile(tile);
			if(tileId >= 0) {
				tile.setTileID(tileId);
			} else {
				System.out.println("Failed inserting tile");
			}
			tiles.add(tile);
			newTiles.add(tile);
			// A cache slot is appended for every new tile so that cache positions keep lining up
			// with tile positions.
			cachedComments.add(new ArrayList<CommentObject>());
			cachedLikes.add(new ArrayList<LikeObject>());
		}		
		return newTiles;
	}
	
	/**
	 * Each atlas page holds up to 16 images, and at most 4 pages are read. Example: numImages 40
	 * gives ceil(2.5) = 3 pages, atlaspage_1.jpg to atlaspage_3.jpg; numImages 100 gives 7, which
	 * is capped to 4. A missing page after the first is filled with the first page's bitmap, and a
	 * missing first page with the bundled nopicture drawable, so the list always has one entry per
	 * page.
	 */
	public ArrayList<Bitmap> getTextureAtlasPagesFromStorage(Context context) {
		int numOfPages = (int)Math.ceil((float)this.numImages/(float)16.0);
		if(numOfPages > 4) {
			numOfPages = 4;
		}
		ArrayList<Bitmap> textures = new ArrayList<Bitmap>();
		for(int i=0;i<numOfPages;i++) {
			String filename = context.getFilesDir() + "/" + this.getStoragePrefix() + "atlaspage_" + (i+1) + ".jpg";
			Bitmap bitmap;
			bitmap = BitmapFactory.decodeFile(filename);
			
			if(bitmap == null) {
				Log.e("Error", "Unable to decode atlas page");
				if(i>0) {
					Log.d("msg", "Temp fix: we load the previous one. Should regenerate missing atlas pages");
					bitmap = textures.get(0);
				} else {
					
					bitmap = BitmapFactory.decodeResource(AppSingleton.getSingleton().getAppContext().getResources(), R.drawable.nopicture);
				}
			} 
			textures.add(bitmap);
		}
		return textures;
	}
	
	/**
	 * page is zero-based, while file names start at 1. A page number above the computed page count
	 * falls back to page 0. If the file cannot be decoded, the first page is tried next and then
	 * the nopicture drawable, so the result is never null unless that resource fails to decode.
	 */
	public Bitmap getTextureAtlasPageFromStorage(Context context, int page) {
		int numOfPages = (int)Math.ceil((float)this.numImages/(float)16.0);
		if(page > numOfPages) {
			page = 0;
		}
		String filename = context.getFilesDir() + "/" + this.getStoragePrefix() + "atlaspage_" + (page+1) + ".jpg";
		Bitmap bitmap;
		bitmap = BitmapFactory.decodeFile(filename);
		
		if(bitmap == null) {
			Log.e("Error", "Unable to decode atlas page");
			if(page>0) {
				bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + this.getStoragePrefix() + "atlaspage_1.jpg");
			}
			if(bitmap == null) {
				bitmap = BitmapFactory.decodeResource(AppSingleton.getSingleton().getAppContext().getResources(), R.drawable.nopicture);
			}
		} 
		return bitmap;		
	}

	/**
	 * The list is copied on the worker thread before writing, so a caller that later changes its
	 * own list does not change what gets written. The callback runs on that worker thread, not on
	 * the UI thread, and runs even when some pages failed to write, because write errors are only
	 * logged.
	 */
	public void saveAtlasTextureOnLocalStorage(
			final ArrayList<Bitmap> atlasPages,
			final Context context, final FinishWritingTextureAtlasCallback finishingCallback) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				ArrayList<Bitmap>atlasPagesCopy = new ArrayList<>(atlasPages);
				saveAtlasTextureOnLocalStorageSynchronous(atlasPagesCopy, context);
				System.out.println("ok, finished writing all texture atlas pages");
				finishingCallback.finishedWritingTextureAtlas();
			}

		}).start();

	}

	/**
	 * Page i is written as "<prefix>atlaspage_<i+1>.jpg" at JPEG quality 80; MODE_PRIVATE replaces
	 * any older file with the same name. It blocks on compression and file I/O.
	 */
	public void saveAtlasTextureOnLocalStorageSynchronous(
			final ArrayList<Bitmap> atlasPages, final Context context) {
		for(int i=0;i<atlasPages.size();i++) {
			String filename = this.getStoragePrefix() + "atlaspage_" + (i+1) + ".jpg";
			Log.d("msg", "Will write " + filename);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			Bitmap atlasImage = atlasPages.get(i);

			atlasImage.compress(Bitmap.CompressFormat.JPEG, 80, stream);
			try {
				FileOutputStream fsout = context.openFileOutput(filename, Context.MODE_PRIVATE);
				stream.writeTo(fsout);
				fsout.close();
				stream.close();
			} catch (FileNotFoundException e) {
				Log.d("msg", "Error writing file");
				e.printStackTrace();
			} catch (IOException e) { 
				Log.d("msg", "Error writing file 2");
				e.printStackTrace();
			} catch (Exception e) {
				Log.d("msg", "Error writing file 3");
				e.printStackTrace();
			}
			Log.d("msg", "Finished writing " + filename);
			
		}
	}
	
	public interface FinishWritingTextureAtlasCallback {
		public void finishedWritingTextureAtlas();
	}
	
	/**
	 * Writes every picture on a new thread starting at tile slot 0, then calls
	 * finishedWritingFullresPictures on the activity's UI thread.
	 */
	public void saveFullresPicturesOnLocalStorage(final ArrayList<String> imagesPaths,
			final ArrayList<Integer> imagesOrientations, final ArrayList<Integer> imagesIds,
			final SphereViewOpenglES20Activity activity) {
		System.out.println("saveFullresPicturesOnLocalStorage " + imagesPaths.size());
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				saveFullresPicturesOnLocalStorageSynchronous(0, imagesPaths, imagesOrientations, imagesIds, activity);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if(activity != null) {
							activity.finishedWritingFullresPictures();
						}
					}

				});
			}
		}).start();
	}
	
	/**
	 * imagesPaths, imagesOrientations and imagesIds are parallel lists, and entry k is written for
	 * tile slot k + index. Example: index 5 with three paths writes tiles 5, 6 and 7 as pic_6.jpg
	 * to pic_8.jpg. A tile at that slot must exist, since its type is read without a null check.
	 */
	public void saveFullresPicturesOnLocalStorageSynchronous(final int index, final ArrayList<String> imagesPaths,
			final ArrayList<Integer> imagesOrientations, final ArrayList<Integer> imagesIds,
			final BaseSocialActivity activity) {
		for(int k=0;k<imagesPaths.size();k++) {
			int i = k + index;
			TileType type = this.getTileAtIndex(i).getType();
			String filename = this.getImagePathForIndex(i);
			Log.d("msg", "Will write " + filename);

			Bitmap picture;
			// Picture tiles are decoded from the given file path; every other tile type takes the
			// MediaStore mini thumbnail of the video whose id is at the same position in
			// imagesIds.
			if(type == TileType.TILE_TYPE_PICTURE) {
				Log.d("msg", "Type picture");
				picture = BitmapUtils.decodeFileWithoutForcingSquare(imagesPaths.get(k), MAX_PICTURE_RESOLUTION);
			} else {
				Log.d("msg", "Type video");
				int videoId = imagesIds.get(k);
				Log.d("msg", "The video id is " + videoId);
				picture = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
			}
			if(picture == null) {
				Log.d("msg", "Ooops, no picture");
			} else {
				// Orientation is in degrees; a non-zero value rotates the bitmap before it is
				// compressed, so the stored JPEG is already upright.
				if(imagesOrientations.get(k) != 0) {
					Matrix matrixRot = new Matrix();
					matrixRot.postRotate(imagesOrientations.get(k));
					Bitmap rotatedBitmap = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrixRot, true);
					picture = rotatedBitmap;
				}
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				picture.compress(Bitmap.CompressFormat.JPEG, 80, stream);
				// Recycling is done only after compress has copied the JPEG bytes into the stream,
				// so the bitmap's pixel memory can be released before the file write.
				picture.recycle();
				try {
					FileOutputStream fsout = activity.openFileOutput(filename, Context.MODE_PRIVATE);
					stream.writeTo(fsout);
					fsout.close();
				} catch (FileNotFoundException e) {
					System.out.println("Error writing file");
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}



				System.out.println("Finished writing " + filename);
			}
		}
		System.out.println("ok, finished writing all texture atlas pages");
	}

	/**
	 * Writes already-encoded bytes unchanged to "<prefix>preview.jpg"; open, write and close
	 * failures are only logged.
	 */
	public void savePreviewOnLocalStorage(final byte[] buffer, final Context context) {
		String filename = this.getStoragePrefix() + "preview.jpg";
		FileOutputStream fsout = null;
		try {
			fsout = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				fsout.write(buffer);
			} catch (IOException e) {
				Log.e("msg", "Error trying to write to file");
				e.printStackTrace();
			}
			try {
				fsout.close();
			} catch (IOException e) {
				Log.e("msg", "Error trying to close file");
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			Log.e("msg", "Error opening file for output");
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the Bitmap version of savePreviewOnLocalStorage on a new thread and gives no completion
	 * signal.
	 */
	public void savePreviewOnLocalStorageAsync(final Bitmap previewBitmap, final Context context) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				savePreviewOnLocalStorage(previewBitmap, context);
			}
		}).start();
	}

	/**
	 * Compresses straight into the file at JPEG quality 80, to the same file name as the
	 * byte-array version, so either one replaces the other's output.
	 */
	public void savePreviewOnLocalStorage(final Bitmap previewBitmap, final Context context) {
		String filename = this.getStoragePrefix() + "preview.jpg";
		FileOutputStream fsout = null;
		try {
			fsout = context.openFileOutput(filename, Context.MODE_PRIVATE);
			previewBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fsout);
			fsout.close();
		} catch (FileNotFoundException e) {
			Log.e("msg", "Error opening file for output");
			e.printStackTrace();
		} catch (IOException e) {
			Log.d("msg", "Error saving preview: " + e);
		}
	}

	/**
	 * Sizes the buffer from the file channel and fills it with a single read. It returns null when
	 * the file is missing or any I/O error occurs, and uploadFiles treats null as "no preview".
	 */
	public byte[] loadPreviewFromLocalStorageAsByteData(Context context) {
		byte[] fileBytes = null;
		String filename = this.getStoragePrefix() + "preview.jpg";
		FileInputStream fsin = null;
		try {
			fsin = context.openFileInput(filename);
			fileBytes = new byte[(int) fsin.getChannel().size()];
			fsin.read(fileBytes);
			fsin.close();
		} catch (IOException e) {
			Log.d("msg", "Exception while loading preview as by data: " + e );
			fileBytes = null;
		}

		return fileBytes;
	}

	/**
	 * i is the zero-based tile index and the file number is i+1, matching the names used by
	 * saveFullresPicturesOnLocalStorageSynchronous.
	 */
	public String getImagePathForIndex(int i) {
		return new String(this.getStoragePrefix() + "pic_" + (i+1) + ".jpg");
	}
	
	public String getAbsoluteImagePathForIndex(int i) {
		return AppSingleton.getSingleton().getAppContext().getFilesDir() + 
					"/" + getImagePathForIndex(i);
	}

	/**
	 * A max of zero or less, or one above the tile count, means every tile. Example: with 10
	 * tiles, max 0 gives 10 paths and max 3 gives the paths for indices 0 to 2.
	 */
	public ArrayList<String> getPathsForAllPictures(String baseFilesDir, int max) {
		ArrayList<String> paths = new ArrayList<String>();
		if(max <= 0 || max > this.getNumOfTiles()) {
			max = this.getNumOfTiles();
		}
		for(int i=0;i<max;i++) {
			paths.add(baseFilesDir + "/" + this.getImagePathForIndex(i));
		}
		return paths;
	}

	
	public void setParseObject(ParseObject sphereRemoteObject) {
		this.remoteObject = sphereRemoteObject;
	}

	/**
	 * Never returns null: with no objectId a brand-new object is made, which would be created
	 * remotely on first save; with an objectId, an unfetched pointer to the existing record is
	 * made. The result is cached, so later puts all go to the same object.
	 */
	public ParseObject getRemoteObject() {
		if(remoteObject == null) {
			if(this.objectId == null) {
				remoteObject = new ParseObject("SphereEntity_test");
			} else {
				remoteObject = ParseObject.createWithoutData("SphereEntity_test", this.objectId);				
			}
		}
		return remoteObject;
	}

	/**
	 * Stores parseObj as the remote object and copies fields from it. Integer flags greater than 0
	 * become true. The integer "isVendor" field, when present, takes precedence over the boolean
	 * "vendorSphere" field.
	 */
	public void loadFromParseObject(ParseObject parseObj) {
		remoteObject = parseObj;
		this.setName(parseObj.getString("name"));
		this.setObjectId(parseObj.getObjectId());
		this.setOwner(parseObj.getString("owner"));
		this.setNumImages(parseObj.getInt("numimages"));
		this.setPublic(parseObj.getInt("publicWhirlii") > 0? true: false);
		this.setCreationDate(parseObj.getDate("creationDate"));
		this.setShared(parseObj.getInt("shared") > 0? true: false);
		this.setPrivacyMode(parseObj.getInt("privacyMode"));
		if(parseObj.has("remoteSongPath")) {
			this.setRemoteSongPath(parseObj.getString("remoteSongPath"));
		}
		Log.d("msg", "parseObj vendor sphere: " + parseObj.getInt("vendorSphere"));
		if(parseObj.has("isVendor")) {
			setVendorSphere(parseObj.getInt("isVendor") == 1);
		} else {
			setVendorSphere(parseObj.getBoolean("vendorSphere"));
		}
	}

	/**
	 * name must not be null because it is lowercased into "name_search". Booleans are stored as
	 * 0/1 integers. The song paths and the vendor flag are written only when set, so a null path
	 * or a false vendor flag leaves any existing remote value in place; the local song path goes
	 * to the key "localSongURL".
	 */
	public void fillBasicRemoteProperties() {
		this.getRemoteObject().put("name", this.name);
		this.getRemoteObject().put("name_search", this.name.toLowerCase());
		if(owner != null) {
			this.getRemoteObject().put("owner", this.owner);
			// The owner is written twice: as the plain id string read back by loadFromParseObject,
			// and as a user pointer that loadRemoteObject later fetches.
			this.getRemoteObject().put("ownerUser", ParseObject.createWithoutData(ParseUser.class, this.owner));
		}
		this.getRemoteObject().put("numimages", this.numImages);
		this.getRemoteObject().put("publicWhirlii", this.isPublic?1:0);
		this.getRemoteObject().put("creationDate", this.creationDate);
		this.getRemoteObject().put("shared", this.isShared?1:0);
		if(this.remoteSongPath != null) {
			this.getRemoteObject().put("remoteSongPath", this.remoteSongPath);
		}
		if(this.localSongPath != null) {
			this.getRemoteObject().put("localSongURL", this.localSongPath);
		}
		this.getRemoteObject().put("privacyMode", this.privacyMode);
		if(isVendorSphere) {
			this.getRemoteObject().put("vendorSphere", this.isVendorSphere);
		}
	}

	/**
	 * Fills each tile's remote object and then stores the whole list on the sphere; event spheres
	 * put them under "tilesPendingApproval" instead of "tiles", so loadRemoteObject, which reads
	 * only "tiles", will not see them there.
	 */
	public void createRemoteTilesWithBasicProperties() {
		ArrayList<ParseObject>tilesRemoteObjs = new ArrayList<ParseObject>(this.tiles.size());
		for(Tile tile: this.tiles) {
			tile.fillBasicRemoteProperties();
			tilesRemoteObjs.add(tile.getRemoteObject());
		}
		if(isEventSphere()) {
			this.getRemoteObject().put("tilesPendingApproval", tilesRemoteObjs);
		} else {
			this.getRemoteObject().put("tiles", tilesRemoteObjs);
		}
	}

	/**
	 * The ACL always starts with full access for the current user. Private, group and any other
	 * unlisted mode add nothing more; public-view-only adds public read, and public adds public
	 * read and write.
	 */
	public void setupACL() {
		ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
		switch(privacyMode) {
		case Sphere.SPHERE_PRIVACY_PRIVATE: {
			break;
		}
		case Sphere.SPHERE_PRIVACY_PUBLIC_VIEW_ONLY: {
			acl.setPublicReadAccess(true);
			break;
		}
		case Sphere.SPHERE_PRIVACY_PUBLIC: {
			acl.setPublicReadAccess(true);
			acl.setPublicWriteAccess(true);
			break;
		}
		}
		getRemoteObject().setACL(acl);
	}

	/**
	 * Writes only this sphere's row; tiles are saved separately through Tile.saveLocal.
	 */
	public void saveLocal() {
		AppSingleton.getSingleton().getSphereDAO().updateSphere(this);
	}
	
	/**
	 * Empty social caches sized to the current tile count are made before the thread starts, so
	 * reads during loading find null slots instead of failing. The worker then uses blocking Parse
	 * calls, so all network work stays off the caller's thread. The "sphereRemoteObjectLoaded"
	 * broadcast is sent after the caches are requested but before their queries have finished;
	 * isSocialDataLoaded tells when they are filled. A null objectId ends the work without the
	 * broadcast.
	 */
	public void loadRemoteObject(final boolean shouldSendIncompleteData, final Context context) {
		remoteDataLoaded = false;
		
		loadLikesAndCommentsCacheEmptyData();
		final Sphere sphere = this;
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Log.d("msg", "Sphere::loadRemoteObject");
				if(getObjectId() == null) {
					Log.d("msg", "Remote objectId is null. Early return");
					return;
				}
				ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("SphereEntity_test");

				try {
					Log.d("msg", "Loading object " + getObjectId()	);
					remoteObject = query.get(getObjectId());
					// Fetching the share token only logs its code and does not delay the rest of
					// the load.
					if(remoteObject.has("token")) {
						remoteObject.getParseObject("token").fetchIfNeededInBackground(new GetCallback<ParseObject>() {

							@Override
							public void done(ParseObject parseObject, ParseException e) {
								if(e == null)
									Log.d("msg", "Sphere share code is " +parseObject.getString("shareCode"));
							}
						});
					}
					List<ParseObject> remoteTiles = remoteObject.getList("tiles");
					if(remoteTiles != null && remoteTiles.size() > 0) {
						// Lists under 100 tiles are fetched in one call; larger ones are split
						// into portions of 100. Example: 250 tiles are fetched as 0-100, 100-200
						// and 200-250. A failed portion is only logged, and its tiles keep
						// whatever data they had.
						if(remoteTiles.size() < 100) {
							ParseObject.fetchAll(remoteTiles);
						} else {
							// Fetch the tiles in portions of 100
							boolean finished = false;
							int start = 0;
							while(!finished) {
								int end = start + 100;
								if(end > remoteTiles.size()) {
									end = remoteTiles.size();
								}
								List<ParseObject>remoteTilesPortion = remoteTiles.subList(start, end);
								try {
									ParseObject.fetchAll(remoteTilesPortion);
									Log.d("msg", "Done fetching tiles");
								} catch (ParseException e) {
									Log.d("msg", "With exception: " + e);
								}
								if(start + 100 > remoteTiles.size()) {
									finished = true;
								} else {
									start+= 100;
								}
							}
						}
						// Local tiles are paired with fetched tiles by objectId; tiles without an
						// objectId, or with no remote match, keep their previous remote object.
						for(Tile tile: Sphere.this.tiles) {
							for(ParseObject remoteTile: remoteTiles) {
								if(tile.getObjectId() != null && tile.getObjectId().equals(remoteTile.getObjectId())) {
									tile.setRemoteObject(remoteTile);
									break;
								}
							}
						}
					}
					if(remoteObject.getParseObject("ownerUser") != null) {
						remoteObject.getParseObject("ownerUser").fetchIfNeeded();
					}
					// Runs after the pairing above because it reads attachments from each tile's
					// newly set remote object.
					verifyNewAttachments();
					
					buildLikesAndCommentsCachedStructures();
					remoteDataLoaded = true;
					Intent intent = new Intent("sphereRemoteObjectLoaded");
					LocalBroadcastManager.getInstance(AppSingleton.getSingleton().getAppContext()).sendBroadcast(intent);
					if(isVendorSphere) {
						sphere.updateVendorDataIfNeeded();
					}
					// When requested, a sphere whose first upload never finished is resumed as a
					// whole; a sphere that did finish is sent again only if at least one tile is
					// still unsynced.
					if(shouldSendIncompleteData) {
						if(isInitialSyncDone()) {
							boolean hasTileNotSent = false;
							for(Tile tile: tiles) {
								if(!tile.isInitialSyncDone()) {
									hasTileNotSent = true;
									break;
								}
							}
							if(hasTileNotSent) {
								SyncManager.getSingleton().sendUpdatedSphereToCloud(sphere, context);
							}															
						} else {
							SyncManager.getSingleton().resumeSendNewSphereToCloud(sphere, context);
						}
					}

				} catch (ParseException e) {
					Log.d("msg", "Exception while trying to get remote object");
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	public boolean isRemoteDataLoaded() {
		return this.remoteDataLoaded;
	}

	/**
	 * Blocks on each file save, so it must run off the UI thread. The preview file is attached to
	 * the sphere's remote object, but the sphere object itself is not saved here. A tile is marked
	 * synced and saved locally only after its picture file has saved, so tiles with no local
	 * picture data or a failed upload stay unsynced and are picked up by getUnsynchedTiles later.
	 */
	public void uploadFiles(ArrayList<Tile> theTiles, boolean doingARecover, Context context) {
		byte[] previewData = this.loadPreviewFromLocalStorageAsByteData(context);
		if(previewData != null) {
			final ParseFile preview = new ParseFile("preview.jpg", previewData);
			this.getRemoteObject().put("preview", preview);
			try {
			preview.save();
			} catch (ParseException e) {
				Log.d("msg", "Exception while saving preview: " + e); 
			}
		} else {
			Log.d("msg", "OOOOOPs, preview data is null");
		}
		for (Tile tile: theTiles) {
			byte[] tileData = tile.loadPictureFromLocalStorageAsByteData(context);
			if(tileData != null) {
				final ParseFile tileFile = new ParseFile("picture.jpg", tileData);
				tile.getRemoteObject().put("picture", tileFile);
				try {
					tileFile.save();
					// In recover mode the tile object is saved as well, in the background, because
					// its picture field changed; otherwise the tile is expected to be saved
					// together with the sphere.
					if(doingARecover) {
						tile.getRemoteObject().saveInBackground();
					}
					tile.initialSyncDone = true;
					tile.saveLocal();
				} catch (ParseException e) {
					Log.d("msg", "Exception while trying to save tile file: " + e);
				}

			} else {
				Log.d("msg", "OOOOOPS, tileData is null");
			}
		}
	}

	/**
	 * Returns null when tiles is null or index is past the end; index must not be negative.
	 */
	public Tile getTileAtIndex(int index) {
		Tile tileAtIndex = null;
		if(tiles != null && index < tiles.size()) {
			tileAtIndex = tiles.get(index);
		}
		return tileAtIndex;
	}

	/**
	 * Replaces the tile list with the database rows and then loads each tile's local attachments;
	 * the social caches are not resized here.
	 */
	public void loadLocalTiles() {
		tiles = AppSingleton.getSingleton().getTileDAO().getTilesOfSphere(this);
		for(Tile tile: tiles) {
			tile.loadLocalAttachments();
		}
	}

	/**
	 * One slot per tile position, each holding that tile's comments or null when nothing has been
	 * loaded. The copy-on-write list lets readers on other threads iterate while callbacks replace
	 * slots.
	 */
	protected CopyOnWriteArrayList<ArrayList<CommentObject>> cachedComments;
	/**
	 * Parallel to tiles like cachedComments, but a plain list.
	 */
	protected ArrayList<ArrayList<LikeObject>> cachedLikes;

	protected boolean commentsDataLoaded;
	protected boolean likesDataLoaded;
	
	protected ArrayList<ParseObject> cacheChatMessages;

	/**
	 * Makes both caches exactly as long as the tile list, with every slot null, so that positional
	 * set calls in the query callbacks stay in range.
	 */
	public void loadLikesAndCommentsCacheEmptyData() {
		int n = getNumOfTiles();
		cachedLikes = new ArrayList<ArrayList<LikeObject>>(n);
		cachedComments = new CopyOnWriteArrayList<ArrayList<CommentObject>>();
		for(int i=0;i<n;i++) {
			cachedLikes.add(null);
			cachedComments.add(null);
		}
	}

	/**
	 * Collects the liker ids (without duplicates) and the comment ids from each fetched tile, then
	 * runs one users query and one comments query in the background. Each callback walks the tiles
	 * in order and fills cache slot i for tile i, so the caches must already hold a slot for every
	 * tile. Tiles whose remote data is missing add no ids, but still use up a slot position.
	 */
	public void buildLikesAndCommentsCachedStructures() {

		Log.d("msg", "Sphere::buildLikesAndCommentsCachedStructures");
		ArrayList<String>usersToFetchIds = new ArrayList<String>();
		ArrayList<String> commentsToFetchIds = new ArrayList<String>();
		
		for(Tile tile: tiles) {
			ParseObject tileRemote = tile.getRemoteObject();
			if(tileRemote != null && tileRemote.isDataAvailable()) {
				if(tileRemote.containsKey("tileLikes")) {
					List<Object> likesObj = tileRemote.getList("tileLikes");
					for(Object userObj: likesObj) {
						ParseUser user = (ParseUser)userObj;
						if(!usersToFetchIds.contains(user.getObjectId())) {
							usersToFetchIds.add(user.getObjectId());
						}
					}
				}
				if(tileRemote.containsKey("tileComments")) {
					List<Object> commentsObj = tileRemote.getList("tileComments");
					for(Object commentObj: commentsObj) {
						ParseObject comment = (ParseObject)commentObj;
						commentsToFetchIds.add(comment.getObjectId());
					}
				}
			} else {
				Log.e("msg", "tile remote is null or data is not available [" + tile.getObjectId() + "]");
			}
		}
		
		//Now we need to build the queries
		ParseQuery<ParseUser> likesQuery = ParseUser.getQuery();
		likesQuery.whereContainedIn("objectId", usersToFetchIds);
		ArrayList<String>keysArray = new ArrayList<String>();
		keysArray.add("firstName");
		keysArray.add("lastName");
		likesQuery.selectKeys(keysArray);
		likesQuery.orderByDescending("createdAt");
		// The likes callback walks this snapshot so that its positions match the tiles as they
		// were when the query started.
		final ArrayList<Tile> tilesCopy = new ArrayList<Tile>(tiles);
		likesQuery.findInBackground(new FindCallback<ParseUser>() {

			@Override
			public void done(List<ParseUser> objects, ParseException error) {
				if(error == null) {
					int i = 0;
					for(Tile tile: tilesCopy) {
						if(tile.getRemoteObject() != null && tile.getRemoteObject().containsKey("tileLikes")) {

							if(cachedLikes.get(i) == null) {
								cachedLikes.set(i, new ArrayList<LikeObject>());
							}
							ArrayList<LikeObject> tileLikes = cachedLikes.get(i);

							List<Object> likesIdsOnly = tile.getRemoteObject().getList("tileLikes");
							for(Object userObj: likesIdsOnly) {
								ParseUser user = (ParseUser)userObj;
								for(ParseUser userCompare: objects) {
									// Likes are added in the tile's own stored order, not the
									// query's createdAt order; a liker missing from the results is
									// skipped.
									if(user.getObjectId().equals(userCompare.getObjectId())) {
										String firstName = "";
										String lastName = "";
										if(userCompare.has("firstName")) {
											firstName = userCompare.getString("firstName");
										} else {
											// Users without a first name are shown as "Anonymous";
											// a missing last name stays empty.
											firstName = "Anonymous";
										}
										if(userCompare.has("lastName")) {
											lastName = userCompare.getString("lastName");
										}
										LikeObject like = new LikeObject(userCompare.getObjectId(), firstName, lastName);
										tileLikes.add(like);
										break;
									}
								}
							}
						}
						i++;
					}
				} else {
					Log.d("msg", "With error: " + error);
				}
				// Set even when the query failed, so isSocialDataLoaded can become true with empty
				// caches.
				likesDataLoaded = true;
			}

		});
		
		ParseQuery<ParseObject> commentsQuery = new ParseQuery<>("Comment");
		commentsQuery.whereContainedIn("objectId", commentsToFetchIds);
		commentsQuery.include("user"); //TODO check if this is needed
		commentsQuery.orderByAscending("createdAt");
		final Sphere sphere = this;
		commentsQuery.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if(e == null) {
					int i = 0;
					// Unlike the likes callback, this one walks the live tiles list, so tiles
					// added or removed while the query is running shift which slot each tile
					// fills.
					for(Tile tile: tiles) {
						if(tile.getRemoteObject() != null && tile.getRemoteObject().containsKey("tileComments")) {
							if(cachedComments.get(i) == null) {
								cachedComments.set(i, new ArrayList<CommentObject>());
							}
							ArrayList<CommentObject> tileComments = cachedComments.get(i);

							List<Object> commentsIdsOnly = tile.getRemoteObject().getList("tileComments");

							for(Object commentWithIdOnlyObj: commentsIdsOnly) {
								ParseObject commentWithIdOnly = (ParseObject)commentWithIdOnlyObj;
								for(ParseObject commentFromQuery: objects) {
									if(commentWithIdOnly.getObjectId().equals(commentFromQuery.getObjectId())) {
										// Relies on include("user") so that the user's name and
										// email are present on the returned comment.
										ParseUser user = commentFromQuery.getParseUser("user");
										CommentObject comment =
												new CommentObject(user.getObjectId(), user.getString("firstName"),
														user.getString("lastName"), commentFromQuery.getString("text"),
														commentFromQuery.getCreatedAt(), user.getEmail());
										tileComments.add(comment);
										AppSingleton.getSingleton().getSphereDataObject().addProfilePictureToCache(user);
										break;
									}
								}

							}
						}
						i++;
					}

					//We now notify that we loaded new comments
					sphere.updateSphereFullScreenUI();
				} else {
					Log.e("Exception", "With error " + e);
				}
				// Voice comments are merged in after the text comments, even when the query
				// failed, and the whole cache is then re-sorted by date.
				commentsDataLoaded = true;
				buildVoiceComments();
			}
		});
		
	}

	/**
	 * Turns each attachment of each tile into a comment in the slot numbered by the tile's index,
	 * then sorts every slot. Running it again would add the same attachments a second time.
	 */
	private void buildVoiceComments() {
		ArrayList<Tile>tiles = this.getTiles();
		for(Tile tile: tiles) {
			if(tile.getAttachments() != null) {
				for(TileAttachment tileAttachment: tile.getAttachments()) {
					CommentObject commentObject = new CommentObject(tileAttachment);
					this.addCommentToCache(tile.getIndex(), commentObject);
				}
			}
		}
		sortCommentsCache();
	}

	private void updateSphereFullScreenUI() {
		Log.d("msg", "updateSphereFullScreenUI TODO COMMENTED OUT");
	}

	/**
	 * True only after both background queries started by buildLikesAndCommentsCachedStructures
	 * have returned, whether they succeeded or not.
	 */
	public boolean isSocialDataLoaded() {
		return this.commentsDataLoaded && this.likesDataLoaded;
	}

	public ArrayList<LikeObject> getCachedLikesForTileAtIndex(int index) {
		ArrayList<LikeObject>likes = null;
		if(cachedLikes != null && index < cachedLikes.size()) {
			likes = cachedLikes.get(index);
		}
		return likes;
	}
	
	/**
	 * An index past the end is ignored; cachedLikes must already exist.
	 */
	public void setCachedLikesForTileAtIndex(int index, ArrayList<LikeObject> likes) {
		if(index < cachedLikes.size()) {
			cachedLikes.set(index, likes);
		}
	}
	
	public ArrayList<CommentObject> getCachedCommentsForTileAtIndex(int index) {
		ArrayList<CommentObject>comments = null;
		if(cachedComments != null && index < cachedComments.size()) {
			comments = cachedComments.get(index);
		}
		return comments;
	}

	public void setCachedCommentsForTileAtIndex(int index, ArrayList<CommentObject> comments) {
		if(index < cachedComments.size()) {
			cachedComments.set(index, comments);
		}
	}

	/**
	 * A null slot gets a new list, and an index past the end drops the comment without any sign.
	 * The remove-then-insert at the same position puts the list back into the slot, so the cache
	 * length and the order of the other slots do not change.
	 */
	public void addCommentToCache(int index, CommentObject comment) {
		if(index < cachedComments.size()) {
			ArrayList<CommentObject> comments = cachedComments.get(index);
			if(comments == null) {
				comments = new ArrayList<CommentObject>();
			}
			comments.add(comment);
			cachedComments.remove(index);
			cachedComments.add(index, comments);
		}
	}

	/**
	 * Each non-null slot is sorted in place with CommentObject.dateComparator and put back at the
	 * same position; null slots are left alone.
	 */
	private void sortCommentsCache() {
		for(int i=0;i<cachedComments.size();i++) {
			ArrayList<CommentObject>comments = cachedComments.get(i);
			if(comments != null) {
				Collections.sort(comments, CommentObject.dateComparator);
				cachedComments.remove(i);
				cachedComments.add(i, comments);
			}
		}
	}


	/**
	 * Blocks on the network, so it must run off the UI thread. The tile must have a remote object
	 * with a "tileLikes" list whose entries are users. The fetched list fully replaces the slot at
	 * the tile's index rather than being merged with it.
	 */
	public void loadLikesOfTile(Tile tile) {
		List list = tile.getRemoteObject().getList("tileLikes");
		List<ParseObject> likes = null;
		try {
			likes = list;
			ParseObject.fetchAllIfNeeded(likes);
			ArrayList<LikeObject>likesObjs = new ArrayList<LikeObject>();
			for(Object userObj: likes) {
				ParseUser user = (ParseUser) userObj;
				likesObjs.add(new LikeObject(user.getObjectId(), user.getString("firstName"), user.getString("lastName")));
			}
			if(tile.getIndex() < cachedLikes.size()) {
				cachedLikes.set(tile.getIndex(), likesObjs);
			} else {
				Log.d("msg", "Ooops, tile index outside cached likes bounds");
			}
		} catch (ParseException e) {
			Log.d("msg", "Exception while fetch tiles");
			e.printStackTrace();
		}
	}	

	/**
	 * Only the first picture seen for each user is kept, and only when the user object has its
	 * data loaded; the stored value is null if the user has no "profileImage".
	 */
	public void addProfilePictureToCache(ParseUser user) {
		if(cachedProfilePictures == null) {
			cachedProfilePictures = new HashMap<String, ParseFile>();
		}
		if(!cachedProfilePictures.containsKey(user.getObjectId()) && user.isDataAvailable()) {
			cachedProfilePictures.put(user.getObjectId(), user.getParseFile("profileImage"));
		}
	}

	/**
	 * Blocking version of the comments part of buildLikesAndCommentsCachedStructures for one tile.
	 * It only runs when the remote tile has an objectId and a "tileComments" list. Results are
	 * kept in the order of that list, not in the query's date order, and they replace the slot at
	 * the tile's index.
	 */
	public void loadCommentsOfTile(Tile tile) {
		if(tile.getRemoteObject().getObjectId() != null && tile.getRemoteObject().has("tileComments")) {
			ArrayList<String> commentsToFetchIds = new ArrayList<String>();
			List<Object> commentsAsObjsOnlyId = tile.getRemoteObject().getList("tileComments");
			for(Object obj: commentsAsObjsOnlyId) {
				ParseObject commentParseObj = (ParseObject)obj;
				commentsToFetchIds.add(commentParseObj.getObjectId());
			}		
			ParseQuery<ParseObject> commentsQuery = new ParseQuery<>("Comment");
			commentsQuery.whereContainedIn("objectId", commentsToFetchIds);
			commentsQuery.include("user"); //TODO check if this is needed
			commentsQuery.orderByAscending("createdAt");
			try {
				List<ParseObject> objects = commentsQuery.find();
				ArrayList<CommentObject> tileComments = new ArrayList<CommentObject>();
				for(Object commentWithIdOnlyObj: commentsAsObjsOnlyId) {
					ParseObject commentWithIdOnly = (ParseObject)commentWithIdOnlyObj;
					for(ParseObject commentFromQuery: objects) {
						if(commentWithIdOnly.getObjectId().equals(commentFromQuery.getObjectId())) {
							ParseUser user = commentFromQuery.getParseUser("user");
							CommentObject comment =
									new CommentObject(user.getObjectId(), user.getString("firstName"),
											user.getString("lastName"), commentFromQuery.getString("text"),
											commentFromQuery.getCreatedAt(), user.getEmail());
							tileComments.add(comment);
							AppSingleton.getSingleton().getSphereDataObject().addProfilePictureToCache(user);
							break;
						}
					}
				}				
				Log.d("msg", "[" + this + "]Got new comments: " + tileComments.size());
				if(tile.getIndex() < cachedComments.size()) {
					cachedComments.set(tile.getIndex(), tileComments);
				} else {
					Log.d("msg", "ooops, outside bounds");
				}
			} catch (ParseException e) {
				Log.d("msg", "Exception loading comments: " + e);
			}
		} else {
			Log.d("msg", "Don't have remote object or tile comments");
		}
	}

	/**
	 * Returns 0 when tiles is null, so callers can size caches before any tiles are loaded.
	 */
	public int getNumOfTiles() {
		int n = 0;
		if(tiles != null) {
			n = tiles.size();
		} else {
			Log.d("msg", "OOOOPs, getNumOfTiles is 0");
		}
		return n;
	}

	public boolean isGroupSphere() {
		return privacyMode == SPHERE_PRIVACY_GROUP;
	}
	
	public boolean isPrivate() {
		return privacyMode == SPHERE_PRIVACY_PRIVATE;
	}

	/**
	 * Always a fresh, unfetched pointer, unlike getRemoteObject, which caches its object and may
	 * create a new one.
	 */
	public ParseObject getRemoteObjectWithoutData() {
		return ParseObject.createWithoutData("SphereEntity_test", getObjectId());

	}

	/**
	 * Only queues an increment on the cached remote object; it takes effect when that object is
	 * next saved.
	 */
	public void incrementAvAccessCodes(int amount) {
		getRemoteObject().increment("avAccessCodes", amount);
	}
	
	public void shareWithUsers(ArrayList<ParseUser> users, boolean allowedToAdd) {
		shareWithUsersImplementation(users, allowedToAdd);
	}
	
	/**
	 * The remote object must already have an ACL. Each user gets read and write access in the ACL
	 * and is added, without duplicates, to "sharedUsers" and to either "usersWrite" or "usersRead"
	 * depending on allowedToAdd. Push notifications are sent only after the background save
	 * succeeds; inviteMode is 2 when adding is allowed and 1 for read-only.
	 */
	protected void shareWithUsersImplementation(final ArrayList<ParseUser>users, final boolean allowedToAdd) {
		ParseACL acl = getRemoteObject().getACL();
		for(ParseUser user: users) {
			acl.setReadAccess(user, true);
			acl.setWriteAccess(user, true);
			ParseUser userWithoutData = ParseUser.createWithoutData(ParseUser.class, user.getObjectId());
			getRemoteObject().addUnique("sharedUsers", userWithoutData);
			if(allowedToAdd) {
				getRemoteObject().addUnique("usersWrite", userWithoutData);
			} else {
				getRemoteObject().addUnique("usersRead", userWithoutData);
			}
			
			WhirliiNotifications.postNotificationToUser(userWithoutData, this, Type.SHARE_WHIRLII);
		} 
		getRemoteObject().setACL(acl);
		getRemoteObject().put("shared", 1);
		final Sphere sphere = this;
		getRemoteObject().saveInBackground(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				if(e==null) {
					// Send push notification to receiver
					HashMap<String, Object> options = new HashMap<>();
					if(allowedToAdd) {
						options.put("inviteMode", 2);
					} else {
						options.put("inviteMode", 1);
					}
					WhirliiNotifications.sendPushNotification(
							sphere, users, Type.SHARE_WHIRLII, options);
				} else {
					Log.d("msg", "With exception: " + e);
				}
			}
		});		
		
		// The local shared flag is set at once, without waiting for the remote save to succeed.
		if(!this.isShared) {
			this.isShared = true;
			saveLocal();
		}
	}

	public int getNumOfVideoTiles() {
		int n = 0;
		for(Tile tile: tiles) {
			if(tile.isVideoTile()) {
				n++;
			}
		}
		return n;
	}
	
	/**
	 * Every tile that is not a video counts here, including voice-note tiles.
	 */
	public int getNumOfPictureTiles() {
		return getNumOfTiles() - getNumOfVideoTiles();
	}

	public boolean hasMainSong() {
		return this.localSongPath != null || this.remoteSongPath != null;
	}

	/**
	 * Returns the tiles still waiting for their first upload, in tile order; tiles must not be
	 * null.
	 */
	public ArrayList<Tile> getUnsynchedTiles() {
		ArrayList<Tile> unsynchedTiles = new ArrayList<Tile>();
		for(Tile tile: tiles) {
			if(!tile.isInitialSyncDone()) {
				unsynchedTiles.add(tile);
			}
		}
		return unsynchedTiles;
	}

	/**
	 * A blank tileId never matches, and tiles without an objectId are skipped.
	 */
	public Tile getTileWithId(String tileId) {
		if(tiles != null) {
			for(Tile tile: tiles) {
				if(StringUtils.isNotBlank(tileId)) {
					if(StringUtils.isNotBlank(tile.getObjectId()) && tile.getObjectId().equals(tileId)) {
						return tile;
					}
				}
			}
		}
		return null;
	}

	/**
	 * A tile whose remote attachment list is longer than its local one, or that has no local
	 * attachments, is switched to the voice-note type and saved before its new attachments are
	 * synced. Each tile is expected to have a remote object at this point.
	 */
	private void verifyNewAttachments() {
		for(Tile tile: this.tiles) {
			ParseObject remoteTile = tile.getRemoteObject();
			if (remoteTile.has("attachments")) {
				if(remoteTile.get("attachments") != null) {
					if(tile.getAttachments() == null ||
							tile.getAttachments().size() < remoteTile.getList("attachments").size()) {
						if(tile.getType() != TileType.TILE_TYPE_VOICE_NOTE) {
							tile.setType(TileType.TILE_TYPE_VOICE_NOTE);
							tile.saveLocal();
						}
						//The remote tile has more attachments than the local one, so we load them
						tile.syncNewAttachments();
					}
				}
			}
		}
	}
	
	public void buildChatEmptyCache() {
		this.cacheChatMessages = new ArrayList<ParseObject>();
	}
	
	public ArrayList<ParseObject> getCachedChatMessages() {
		return cacheChatMessages;
	}

	public void setCachedChatMessages(ArrayList<ParseObject> messages) {
		this.cacheChatMessages = messages;
	}
	
	public void addChatMessageToCache(ParseObject msg) {
		cacheChatMessages.add(msg);
	}
	protected ArrayList<ParseObject> tileUnseenNotifications;
	public ArrayList<ParseObject> getTileUnseenNotifications() {
		return tileUnseenNotifications;
	}
	public void setTileUnseenNotifications(ArrayList<ParseObject> notifications) {
		this.tileUnseenNotifications = notifications;
	}
	
	/**
	 * Returns null when there are no unseen notifications at all, and otherwise a list that may be
	 * empty. Type.ANY matches every type; every notification must carry a "tileId".
	 */
	public ArrayList<ParseObject> getTileUnseenNotificationsOfTile(String tileId, Type notType) {
		ArrayList<ParseObject>noticesOnTile = null;
		if(this.tileUnseenNotifications != null && this.tileUnseenNotifications.size() > 0) {
			noticesOnTile = new ArrayList<ParseObject>();
			for(ParseObject notif: this.tileUnseenNotifications) {
				Type notifNotType = Type.fromInt(notif.getInt("type"));
				if(notif.getString("tileId").equals(tileId)) {
					if(notType == Type.ANY || notifNotType == notType) {
						noticesOnTile.add(notif);
					}
				}
			}			
		}
		return noticesOnTile;
	}

	/**
	 * The change is saved in the background, but the notification is removed from the local list
	 * at once, so it disappears from the UI even if the save fails.
	 */
	public void markTileNotificationAsSeen(ParseObject notif) {
		Log.d("msg", "markTileNotificationAsSeen");
		notif.put("viewedOnTile", 1);
		notif.saveInBackground();
		if(this.tileUnseenNotifications != null) {
			tileUnseenNotifications.remove(notif);
		}
	}

	/**
	 * A sphere with a null or empty tile list counts as corrupted.
	 */
	public boolean isCorrupted() {
		boolean corrupted = false;
		if(this.getTiles() == null || this.getTiles().isEmpty()) {
			Log.d("msg", "Sphere " + this.getSphereID() + " is corrupted because tiles is null");
			corrupted = true;
		} 
		return corrupted;
	}
	
	/**
	 * Calls getRemoteObject, which may create and cache a new remote object; a missing or zero
	 * "eventSphere" value means not an event sphere.
	 */
	public boolean isEventSphere() {
		if(this.getRemoteObject() == null) {
			return false;
		} else {
			return this.getRemoteObject().has("eventSphere") && this.getRemoteObject().getInt("eventSphere") != 0;
		}
	}

	/**
	 * The tile is found by reference, not by id, and nothing happens if it is not in the list. Its
	 * cache slots, list entry and picture file are removed, then every later tile moves down one
	 * index and has its picture file renamed to match. Example: deleting index 2 of 5 turns tiles
	 * 3 and 4 into 2 and 3, and pic_4 and pic_5 become pic_3 and pic_4. Remote deletion is
	 * requested before the local row is removed.
	 */
	public void deleteTile(Tile tile, boolean shouldSync, Context context) {
		Log.d("msg", "deleteTile " + tile.getObjectId());
		int index = -1;
		for(int i=0;i<tiles.size();i++) {
			if(tile == tiles.get(i)) {
				//Found it
				Log.d("msg", "Found. Our index is " + i);
				index = i;
				break;
			}
		}
		
		if(index >= 0) {
			if(cachedLikes != null && cachedLikes.size() > index) {
				cachedLikes.remove(index);
			}
			if(getCachedChatMessages() != null && cacheChatMessages.size() > index) {
				cacheChatMessages.remove(index);
			}
			if(cachedComments != null && cachedComments.size() > index) {
				cachedComments.remove(index);
			}
			tiles.remove(index);
			tile.deleteLocalPictureFile(context);
			//Renaming all local picture files
			for(int i=index;i<tiles.size();i++) {
				Tile t = tiles.get(i);
				int oldIndex = t.getIndex();
				t.setIndex(i);
				t.renamePictureFile(context, oldIndex, i);
				t.saveLocal();
			}
			if(shouldSync) {
				SyncManager.getSingleton().syncTileDelete(this, tile);
			}
			tile.deleteLocal();
		}
		
		
		
	}

	/**
	 * Requires a logged-in user; false when no owner is recorded.
	 */
	public boolean isCurrUserTheOwner() {
		boolean isCurrUser = false;
		if(owner != null && ParseUser.getCurrentUser().getObjectId() != null) {
			isCurrUser = owner.equals(ParseUser.getCurrentUser().getObjectId());
		}
		return isCurrUser;
	}

	/**
	 * Uses the cached likes only, so it returns false until the likes for that slot have loaded.
	 */
	public boolean hasLikedTile(int index) {
		ArrayList<LikeObject>likes = this.getCachedLikesForTileAtIndex(index);
		String userId = ParseUser.getCurrentUser().getObjectId();
		if(likes != null) {
			for(LikeObject likeObj: likes) {
				if(likeObj.userId.equals(userId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same lookup as hasLikedTile, but returns the matching like so the caller can remove it; null
	 * when the current user has not liked the tile or the likes are not loaded.
	 */
	public LikeObject getLikeObjForCurrentUser(int tileIndex) {
		ArrayList<LikeObject>likes = this.getCachedLikesForTileAtIndex(tileIndex);
		String userId = ParseUser.getCurrentUser().getObjectId();
		if(likes != null) {
			for(LikeObject likeObj: likes) {
				if(likeObj.userId.equals(userId)) {
					return likeObj;
				}
			}
		}
		return null;
	}

	/**
	 * Copies vendor fields from each vendor tile's remote object into the local tile when they
	 * differ, and saves the tile locally once a change has been seen. Most fields are updated only
	 * when the local value is non-null, so a field that is empty locally stays empty.
	 */
	protected void updateVendorDataIfNeeded() {
		boolean anyModified = false;
		for(Tile tile: tiles) {
			if(tile.isVendorTile()) {
				if(tile.getVendorName()!= null && tile.getRemoteObject().has("vendorName")) {
					if(!tile.getVendorName().equals(tile.getRemoteObject().getString("vendorName"))) {
						tile.setVendorName(tile.getRemoteObject().getString("vendorName"));
						anyModified = true;
					}
				}
				
				if(tile.getVendorDescription()!= null && tile.getRemoteObject().has("vendorDescription")) {
					if(!tile.getVendorDescription().equals(tile.getRemoteObject().getString("vendorDescription"))) {
						tile.setVendorDescription(tile.getRemoteObject().getString("vendorDescription"));
						anyModified = true;
					}
				}
				
				if(tile.getVendorContact() != null && tile.getRemoteObject().has("vendorContact")) {
					if(!tile.getVendorContact().equals(tile.getRemoteObject().getString("vendorContact"))) {
						tile.setVendorContact(tile.getRemoteObject().getString("vendorContact"));
						anyModified = true;
					}
				}

				if(tile.getVendorSpecialOffer() != null && tile.getRemoteObject().has("vendorSpecialOffer")) {
					if(!tile.getVendorSpecialOffer().equals(tile.getRemoteObject().getString("vendorSpecialOffer"))) {
						tile.setVendorSpecialOffer(tile.getRemoteObject().getString("vendorSpecialOffer"));
						anyModified = true;
					}
				}

				if(tile.getVendorBusinessInfo() != null && tile.getRemoteObject().has("vendorBusinessInfo")) {
					if(!tile.getVendorBusinessInfo().equals(tile.getRemoteObject().getString("vendorBusinessInfo"))) {
						tile.setVendorBusinessInfo(tile.getRemoteObject().getString("vendorBusinessInfo"));
						anyModified = true;
					}
				}

				// Unlike the fields above, vendorSphereId is also filled in when the local value
				// is null and the remote object has the field.
				if( (tile.getVendorSphereId() != null && tile.getRemoteObject().has("vendorSphereId") && !tile.getVendorSphereId().equals(tile.getRemoteObject().getString("vendorSphereId"))) ||
						(tile.getVendorSphereId() == null && tile.getRemoteObject().has("vendorSphereId"))) {
					tile.setVendorSphereId(tile.getRemoteObject().getString("vendorSphereId"));
					anyModified = true;
				}

				if(tile.getVendorEmail() != null && tile.getRemoteObject().has("vendorEmail")) {
					if(!tile.getVendorEmail().equals(tile.getRemoteObject().getString("vendorEmail"))) {
						tile.setVendorEmail(tile.getRemoteObject().getString("vendorEmail"));
						anyModified = true;
					}
				}

				if(tile.getVendorCategory() != null && tile.getRemoteObject().has("vendorCategory")) {
					if(!tile.getVendorCategory().equals(tile.getRemoteObject().getString("vendorCategory"))) {
						tile.setVendorCategory(tile.getRemoteObject().getString("vendorCategory"));
						anyModified = true;
					}
				}

				// vendorFacebook follows the same rule as vendorSphereId: the remote value fills
				// in a null local value as well as replacing a different one.
				if((tile.getVendorFacebook() != null && tile.getRemoteObject().has("vendorFacebook") && !tile.getVendorFacebook().equals(tile.getRemoteObject().getString("vendorFacebook"))) ||
						(tile.getVendorFacebook() == null && tile.getRemoteObject().has("vendorFacebook"))) {
					tile.setVendorFacebook(tile.getRemoteObject().getString("vendorFacebook"));
					anyModified = true;
				}

				if(anyModified) {
					tile.saveLocal();
				}
			}
		}
	}
}
