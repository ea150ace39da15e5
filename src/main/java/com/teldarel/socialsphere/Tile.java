/*
 * Represents one tile of a sphere and keeps it in step across three stores. Those stores are a
 * local database reached through DAOs from AppSingleton, the app's private files holding the
 * tile's picture, and a Parse object of class TileEntity_test. A new tile starts with tileID and
 * sphereID at -1. insertOnDB assigns the database row id, and saveLocal and deleteLocal then act
 * on that row. Remote data comes in through loadFromParseObject and goes out through
 * fillBasicRemoteProperties, both working on the lazily built object from getRemoteObject. Likes,
 * unlikes and comments edit that object and the sphere's remote counters with background saves,
 * and picture file names come from the tile's index and its sphere, so the sphere must be set
 * before any file method runs.
 */
package com.teldarel.socialsphere;

import android.content.Context;
import android.util.Log;

import com.teldarel.socialsphere.db.TileAttachmentDAO;
import com.teldarel.socialsphere.db.TileDAO;
import com.teldarel.socialsphere.db.TileType;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Tile {
  	/**
  	 * Local database row id; -1, set by the constructor, means the tile has not been inserted yet,
  	 * and insertOnDB relies on that.
  	 */
  	protected long tileID;
  	
  	/**
  	 * Local id of the owning sphere; starts at -1 until set.
  	 */
  	protected long sphereID;
  	
	/**
	 * Id of the matching Parse object; when set before the first getRemoteObject call, that call
	 * builds a pointer to the existing object instead of a new one.
	 */
	protected String objectID;  	
	
	protected Date createdAt;
	
	protected Date modifiedAt;
	
	protected boolean initialSyncDone;
	
	protected Date tileCreationDate;
	
	protected Date updatedAt;
	
	/**
	 * Zero-based position of the tile; getImagePath turns it into a one-based file name, and
	 * loadFromParseObject takes it from its caller, not from the remote data.
	 */
	protected int index;
	
	protected String ownerID;
	
	protected TileType type;
	
	protected String tileDescription;
	
	protected String tileTags;
	
	protected String localMediaURL;
	
	protected String localAttachedSongURL;
	
	protected String attachedFilename;
	
	protected String localMediaShortDurationURL;
	
	protected String attachedText;
	
	protected String vendorSphereId;
	protected String vendorName;
	protected String vendorCategory;
	protected String vendorFacebook;
	protected String vendorSpecialOffer;
	protected String vendorContact;
	protected String vendorBusinessInfo;
	protected String vendorEmail;
	protected String vendorDescription;
	
	/**
	 * Cached Parse object, null until getRemoteObject, loadFromParseObject or setRemoteObject
	 * fills it; the like, unlike and comment methods do nothing while it is null or has no fetched
	 * data.
	 */
	protected ParseObject remoteObject;
	
	/**
	 * Null until loadLocalAttachments or addAttachment runs, so callers of getAttachments must
	 * handle null.
	 */
	private List<TileAttachment> attachments;
	
	public List<TileAttachment> getAttachments() {
		return attachments;
	}

	/**
	 * Must be set before any picture file method, since they dereference it to build paths.
	 */
	protected Sphere sphere;
	
	public void setSphere(Sphere sphere) {
		this.sphere = sphere;
	}
	
	public Sphere getSphere() {
		return sphere;
	}
	
	public String getObjectId(){
		return objectID;
	}
	public void setObjectId(String objectId) {
		objectID = objectId;
	}
	
	public long getTileID() {
		return tileID;
	}

	public void setTileID(long tileID) {
		this.tileID = tileID;
	}

	public long getSphereID() {
		return sphereID;
	}

	public void setSphereID(long sphereID) {
		this.sphereID = sphereID;
	}
	
	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(Date modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	public boolean isInitialSyncDone() {
		return initialSyncDone;
	}

	public void setInitialSyncDone(boolean initialSyncDone) {
		this.initialSyncDone = initialSyncDone;
	}
	
	public Date getTileCreationDate() {
		return tileCreationDate;
	}
	public void setTileCreationDate(Date tileCreationDate) {
		this.tileCreationDate = tileCreationDate;
	}
	public Date getUpdatedAt() {
		return updatedAt;
	}
	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getOwnerID() {
		return ownerID;
	}
	public void setOwnerID(String ownerID) {
		this.ownerID = ownerID;
	}
	public TileType getType() {
		return type;
	}
	public void setType(TileType type) {
		this.type = type;
	}
	
	public String getTileDescription() {
		return tileDescription;
	}
	public void setTileDescription(String tileDescription) {
		this.tileDescription = tileDescription;
	}
	public String getTileTags() {
		return tileTags;
	}
	public void setTileTags(String tileTags) {
		this.tileTags = tileTags;
	}
	public String getLocalMediaURL() {
		return localMediaURL;
	}
	public void setLocalMediaURL(String localMediaURL) {
		this.localMediaURL = localMediaURL;
	}
	public String getLocalAttachedSongURL() {
		return localAttachedSongURL;
	}
	public void setLocalAttachedSongURL(String localAttachedSongURL) {
		this.localAttachedSongURL = localAttachedSongURL;
	}
	public String getAttachedFilename() {
		return attachedFilename;
	}
	public void setAttachedFilename(String attachedFilename) {
		this.attachedFilename = attachedFilename;
	}

	public String getLocalMediaShortDurationURL() {
		return localMediaShortDurationURL;
	}

	public void setLocalMediaShortDurationURL(String localMediaShortDurationURL) {
		this.localMediaShortDurationURL = localMediaShortDurationURL;
	}

	public String getAttachedText() {
		return attachedText;
	}

	public void setAttachedText(String attachedText) {
		this.attachedText = attachedText;
	}

	public String getVendorBusinessInfo() {
		return vendorBusinessInfo;
	}

	public void setVendorBusinessInfo(String vendorBusinessInfo) {
		this.vendorBusinessInfo = vendorBusinessInfo;
	}

	public String getVendorCategory() {
		return vendorCategory;
	}

	public void setVendorCategory(String vendorCategory) {
		this.vendorCategory = vendorCategory;
	}

	public String getVendorContact() {
		return vendorContact;
	}

	public void setVendorContact(String vendorContact) {
		this.vendorContact = vendorContact;
	}

	public String getVendorDescription() {
		return vendorDescription;
	}

	public void setVendorDescription(String vendorDescription) {
		this.vendorDescription = vendorDescription;
	}

	public String getVendorEmail() {
		return vendorEmail;
	}

	public void setVendorEmail(String vendorEmail) {
		this.vendorEmail = vendorEmail;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public String getVendorSpecialOffer() {
		return vendorSpecialOffer;
	}

	public void setVendorSpecialOffer(String vendorSpecialOffer) {
		this.vendorSpecialOffer = vendorSpecialOffer;
	}

	public String getVendorSphereId() {
		return vendorSphereId;
	}

	public void setVendorSphereId(String vendorSphereId) {
		this.vendorSphereId = vendorSphereId;
	}

	public String getVendorFacebook() {
		return vendorFacebook;
	}

	public void setVendorFacebook(String vendorFacebook) {
		this.vendorFacebook = vendorFacebook;
	}

	/**
	 * Both ids start at the -1 sentinel, so a fresh tile counts as not yet stored locally.
	 */
	public Tile() {
		setTileID(-1);
		setSphereID(-1);
	}
	
	/**
	 * Returns true only when a new row was created; a tile that already has an id is refused so it
	 * is not inserted twice, and a negative id from the DAO counts as failure and leaves tileID at
	 * -1.
	 */
	public boolean insertOnDB() {
		boolean retVal = false;
		if (getTileID() != -1) {
			Log.d("msg", "Tile id is not null");
			return retVal;
		}	
		TileDAO tileDAO = AppSingleton.getSingleton().getTileDAO();
		long tileID = tileDAO.insertTile(this);
		if (tileID >= 0) {
			setTileID(tileID);
			retVal = true;
		}
		else
			Log.e("msg","Error inserting tile");
		return retVal;
	}
	
	/**
	 * Writes the current fields over the existing row, so the tile should already have been
	 * inserted with insertOnDB.
	 */
	public void saveLocal() {
		TileDAO tileDAO = AppSingleton.getSingleton().getTileDAO();
		tileDAO.updateTile(this);
	}

	public void deleteLocal() {
		// Attachment rows are removed before the tile row so none are left referring to a tile
		// that no longer exists.
		TileAttachmentDAO tileAttDAO = AppSingleton.getSingleton().getTileAttachmentDAO();
		tileAttDAO.deleteByTile(this);
		TileDAO tileDAO = AppSingleton.getSingleton().getTileDAO();
		tileDAO.deleteTile(this);
	}
	
	/**
	 * With no objectID a brand new object is made, which only gets an id once saved; with an
	 * objectID a pointer without data is made, so isDataAvailable is false on it until it is
	 * fetched and the like and comment methods return early.
	 */
	public ParseObject getRemoteObject() {
		if (remoteObject == null) {
			// lazy creation of remote object 
			if (objectID == null)
				remoteObject = new ParseObject("TileEntity_test");
			else
				remoteObject = ParseObject.createWithoutData("TileEntity_test", objectID);
		}
		return remoteObject;
	}

	/**
	 * Copies remote fields onto this tile and keeps the given object as the cached remote object.
	 */
	public void loadFromParseObject(ParseObject remote, int _index) {
		this.remoteObject = remote;
		setObjectId(remote.getObjectId());
		
		setIndex(_index);
		
		setTileDescription(remote.getString("tileDescription"));
		setTileCreationDate(remote.getDate("tileCreationDate"));
		setOwnerID(remote.getString("ownerId"));
		setTileTags(remote.getString("tileTags"));

		// Remote codes map as 1 picture, 2 picture and song, 3 video, 7 picture and text, 8
		// YouTube video, 9 voice note; any other code, including 0 from a missing field, stays as
		// picture.
		int typeInt = remote.getInt("type");
		TileType tileType = TileType.TILE_TYPE_PICTURE;
		switch(typeInt) {
			case 1: tileType = TileType.TILE_TYPE_PICTURE; break;
			case 2: tileType = TileType.TILE_TYPE_PICTURE_AND_SONG; break;
			case 3: tileType= TileType.TILE_TYPE_VIDEO; break;
			case 7: tileType = TileType.TILE_TYPE_PICTURE_AND_TEXT;break;
			case 8: tileType= TileType.TILE_TYPE_YOUTUBE_VIDEO; break;
			case 9: tileType= TileType.TILE_TYPE_VOICE_NOTE; break;
		}
		setType(tileType);
		
		// Only overwritten when the remote object has the key, so a value already on the tile
		// survives a load from an object without one.
		if (remote.has("attachedFilename"))
			setAttachedFilename(remote.getString("attachedFilename"));
		
		// Vendor fields are read as a group and only when vendorName is present; otherwise the
		// vendor fields already on this tile are left unchanged.
		if (remote.has("vendorName")) {
			setVendorBusinessInfo(remote.getString("vendorBusinessInfo"));
			setVendorCategory(remote.getString("vendorCategory"));
			setVendorContact(remote.getString("vendorContact"));
			setVendorDescription(remote.getString("vendorDescription"));
			setVendorEmail(remote.getString("vendorEmail"));
			setVendorName(remote.getString("vendorName"));
			setVendorSpecialOffer(remote.getString("vendorSpecialOffer"));
			setVendorSphereId(remote.getString("vendorSphereId"));
			setVendorFacebook(remote.getString("vendorFacebook"));
		}
	}

	/**
	 * Fills in the remote object with all the basic tile fields, except the id
	 */
	public void fillBasicRemoteProperties() {
		// Index and type are always written; the type goes out as the enum's ordinal position.
		getRemoteObject().put("index", index);
		getRemoteObject().put("type", type.ordinal());
		// Each optional field from here on is skipped when null, so it leaves whatever the remote
		// object already holds instead of clearing it.
		if (tileCreationDate != null)
			getRemoteObject().put("tileCreationDate", tileCreationDate);
		if (ownerID != null) {
			getRemoteObject().put("ownerId", ownerID);
			// Besides the plain id string, a pointer to the user with that id is stored under
			// ownerUser.
			getRemoteObject().put("ownerUser", ParseUser.createWithoutData(ParseUser.class, ownerID));
		}
		if (tileDescription != null)
			getRemoteObject().put("tileDescription", tileDescription);
		if (attachedFilename != null)
			getRemoteObject().put("attachedFilename", attachedFilename);

		if (localMediaURL != null)
			getRemoteObject().put("localMediaURL", localMediaURL);
		
		if (localMediaShortDurationURL != null)
			getRemoteObject().put("localMediaShortDurationURL", localMediaShortDurationURL);
		
		if (tileTags != null)
			getRemoteObject().put("tileTags", tileTags);
		
		if (vendorBusinessInfo != null)
			getRemoteObject().put("vendorBusinessInfo", vendorBusinessInfo);
		if (vendorCategory != null)
			getRemoteObject().put("vendorCategory", vendorCategory);
		if (vendorContact != null)
			getRemoteObject().put("vendorContact", vendorContact);
		if (vendorDescription != null)
			getRemoteObject().put("vendorDescription", vendorDescription);
		if (vendorEmail != null)
			getRemoteObject().put("vendorEmail", vendorEmail);
		if (vendorName != null)
			getRemoteObject().put("vendorName", vendorName);
		if (vendorSpecialOffer != null)
			getRemoteObject().put("vendorSpecialOffer", vendorSpecialOffer);
		if (vendorSphereId != null)
			getRemoteObject().put("vendorSphereId", vendorSphereId);
		if (vendorFacebook != null)
			getRemoteObject().put("vendorFacebook", vendorFacebook);
	     //Permissions
        ParseACL defaultACL = new ParseACL(ParseUser.getCurrentUser());
        defaultACL.setPublicReadAccess(true);
        defaultACL.setPublicWriteAccess(true);
        // Setting the ACL on each call replaces any ACL already on the remote object; it is built
        // around the current user, who must be logged in.
        getRemoteObject().setACL(defaultACL);
	}
	
	/**
	 * Gets the path to the image on the local storage
	 */
	public String getImagePath() {
		// Uses the tile's own index; the overload below holds the naming rule.
		return getImagePath(getIndex());
	}
	
	public String getImagePath(int index) {
		// The index is zero-based but names are one-based: index 0 gives the storage prefix
		// followed by pic_1.jpg, index 4 gives pic_5.jpg.
		return sphere.getStoragePrefix() + "pic_" + (index+1) + ".jpg";
	}
	/**
	 * Delete existing picture file
	 */
	public boolean deleteLocalPictureFile(Context ctx) {
		boolean success = false;
		// remove picture file
		try {
			// Context.deleteFile returns false when the file does not exist, so a tile without a
			// picture reports false; any exception is logged and also reported as false.
			boolean status = ctx.deleteFile(getImagePath());
			if (status) {
				Log.d("msg", "Successfully delete file");
				success = true;
			}
			else
				Log.d("msg", "Error deleting file");
		} catch (Exception e) {
			Log.d("msg", "Exception while deleting file: " + e);
		}
		return success;
	}
	
	/**
	 * Moves the picture from the name for oldIndex to the name for newIndex under the app's files
	 * directory; returns false when renameTo fails, for example when the old file is missing.
	 */
	public boolean renamePictureFile(Context ctx, int oldIndex, int newIndex) {
		boolean success = false;
		try {
			File rootPath = ctx.getFilesDir();
			File oldFile = new File(rootPath, getImagePath(oldIndex));
			File newFile = new File(rootPath, getImagePath(newIndex));
			boolean status = oldFile.renameTo(newFile);
			if (status) {
				Log.d("msg", "Successfully renamed file");
				success = true;
			}
			else
				Log.d("msg", "Error renaming file");
		} catch (Exception e) {
			Log.d("msg", "Exception while renaming file: " + e);
		}
		return success;
	}	
	
	
	/**
	 * Save byte data to a local picture file so that it can be retrieved later on
	 */
	public void savePictureOnLocalStorage(byte[] bytes, Context ctx){
		// save local copy
		FileOutputStream fsout;
		try {
			// MODE_PRIVATE replaces an existing file, so saving again for the same index
			// overwrites the old picture; all errors here are only logged and the caller is not
			// told of them.
			fsout = ctx.openFileOutput(getImagePath(), Context.MODE_PRIVATE);
			try {
				fsout.write(bytes);
			} catch (IOException e) {
				Log.e("msg", "Error trying to write to file");
				e.printStackTrace();
			}
			try {
				// Close is attempted even after a failed write, so the stream is not left open.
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
	
	public byte[] loadPictureFromLocalStorageAsByteData(Context ctx) {
		byte[] bytes = null;
		FileInputStream fsin;
		try {
			// The name comes from the sphere's getImagePathForIndex rather than from this class's
			// getImagePath.
			fsin = ctx.openFileInput(sphere.getImagePathForIndex(getIndex()));
			// The buffer is sized from the channel's length so the file lands in one array; any IO
			// error makes the method return null.
			bytes = new byte [(int)fsin.getChannel().size()];
			fsin.read(bytes);
			fsin.close();			
		} catch (IOException e) {
			Log.d("msg", "Exception when loading picture from local storage");
			bytes = null;
		}
		return bytes;
	}	
	
	/**
	 * Replaces the cached object without touching objectID or any other field.
	 */
	public void setRemoteObject(ParseObject remoteObject) {
		this.remoteObject = remoteObject;
	}	
	
    public void postLike(final Sphere sphere) {
    	// Fetched data is needed because the current likes list is read to tell whether the user
    	// has liked already.
    	if(remoteObject == null || !remoteObject.isDataAvailable()) {
    		Log.d("msg", "Early return");
    		return;
    	}
    	
		List<ParseObject> currLikes = remoteObject.getList("tileLikes");
		int numOfLikesBefore = 0;
		if (currLikes != null) {
			numOfLikesBefore = currLikes.size();
		}
		
		
        Log.i("msg","bla1");
        Log.d("msg", "The remote object is " + remoteObject);
        Log.d("msg", "The remote object id is " + remoteObject.getObjectId());
        remoteObject.addUnique("tileLikes", ParseObject.createWithoutData("_User", ParseUser.getCurrentUser().getObjectId()));
        Log.i("msg","bla2 novo 3");
        // addUnique leaves the list unchanged when the user is already in it, so sizes tell a new
        // like from a repeat: 2 before and 3 after means a new like; 2 and 2 means nothing is
        // saved or counted.
        int numOfLikesAfter = remoteObject.getList("tileLikes").size();
        Log.i("msg","bla3: " + numOfLikesAfter);
        if (numOfLikesAfter > numOfLikesBefore) {
        	// add new like
        	// if numOfLikesAfter is not greater than numOfLikesBefore, the like already exists, and there is no need to increment likes again.
        	Log.d("msg", "Ok, new like");
            remoteObject.saveInBackground();
            Log.i("msg","ooops, we dont get here");
            // increase like counters on sphere
            sphere.getRemoteObject().increment("tileLikesCount");
            // Captured for the callback, where this would refer to the anonymous SaveCallback.
            final Tile tile=this;
            // The notification and activity run in this callback, after the sphere counter save
            // finishes, and they are posted whether or not that save reported an exception.
            sphere.getRemoteObject().saveInBackground(new SaveCallback() {
				
				@Override
				public void done(ParseException e) {
					Log.d("msg", "Done saving sphere");
					WhirliiNotifications.Type notType = WhirliiNotifications.Type.LIKE_TILE;
					WhirliiNotifications.postNotificationToEverybody(sphere, notType, remoteObject.getObjectId(), null);
					
					WhirliiActivity activity = new WhirliiActivity(sphere, tile, notType);
					activity.post();
				}
			});
        }
	}
    
    /**
     * Removes the current user's first entry from tileLikes and lowers the sphere's counter by
     * one; nothing is saved when the user is not in the list or the list is missing.
     */
    public void unlike(Sphere sphere) {
    	if(remoteObject == null || !remoteObject.isDataAvailable()) {
    		Log.d("msg", "Early return");
    		return;
    	}
    	
    	List<ParseObject> currLikes = remoteObject.getList("tileLikes");
    	if (currLikes == null)
    		return;
    	
    	int index = -1;
    	
    	String currUserID = ParseUser.getCurrentUser().getObjectId();
    	for (int i = 0; i < currLikes.size(); i++) {
    		// Entries are cast to ParseUser, so the list must hold user objects.
    		ParseUser user = (ParseUser)currLikes.get(i);
    		if (user.getObjectId().equals(currUserID)) {
    			Log.d("msg", "Great. Found our tile");
    			index = i;
    			break;
    		}
    	}
    	if (index >= 0) {
    		Log.d("msg", "Will save unlike remotely");
    		currLikes.remove(index);
    		// The edited list is put back so the object records the change before the background
    		// save.
    		remoteObject.put("tileLikes", currLikes);
            remoteObject.saveInBackground();
            sphere.getRemoteObject().increment("tileLikesCount", -1);
            sphere.getRemoteObject().saveInBackground();
    	}
    	return;
	}

	/**
	 * Returns the new Comment object at once, before its background save has finished, so its
	 * objectId may still be unset; returns null when the tile has no fetched remote data and
	 * throws for any type other than COMMENT.
	 */
	public ParseObject postComment(final CommentObject commentObj, final Sphere sphere) {
		if (commentObj.type != CommentObjectType.COMMENT) 
			throw new IllegalArgumentException("Posting a comment of type " + commentObj.type);

		if(remoteObject == null || !remoteObject.isDataAvailable()) {
    		Log.d("msg", "Early return");
    		return null;
    	}
		
		
		final ParseObject object = new ParseObject("Comment");
		object.put ("text", commentObj.text);
		object.put ("user", ParseObject.createWithoutData("_User", ParseUser.getCurrentUser().getObjectId()));
		// Write access on the comment stays with the current user while anyone may read it.
		ParseACL defProperties = new ParseACL(ParseUser.getCurrentUser());
		defProperties.setPublicReadAccess(true);
		object.setACL(defProperties);
		final Tile tile = this;
		object.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				Log.d ("msg", "Done saving comment");
				// The tile is linked to the comment and the sphere's counter raised only after the
				// comment itself saved; a failed comment save changes nothing else.
				if (e == null) {	// no exception, success
					getRemoteObject().addUnique("tileComments", object);
					getRemoteObject().saveInBackground(new SaveCallback() {
						
						@Override
						public void done(ParseException saveException) {
							if (saveException == null)
								Log.d("msg", "Tile saved with success");
							else
								Log.d("msg", "Error saving tile: " + saveException);
							// Notifications and the activity go out after the tile save completes
							// even when it failed, which is only logged.
							Log.d ("msg", "Done saving tile to post comment");
							HashMap<String, Object> data = new HashMap<String, Object>();
							data.put("comment", commentObj.text);
							WhirliiNotifications.Type notType = WhirliiNotifications.Type.COMMENT;
							WhirliiNotifications.postNotificationToEverybody(sphere, notType, remoteObject.getObjectId(), data);
							
							WhirliiActivity activity = new WhirliiActivity(sphere, tile, notType);
							activity.post();
						}
					});
					// increase comment counters on sphere
					sphere.getRemoteObject().increment("commentsCount");
					// The sphere counter save runs alongside the tile save, not after it.
					sphere.getRemoteObject().saveInBackground();
				}
				else
					Log.d("msg", "Exception while saving comment: " + e);
			}
		});
		
		return object;
	}
	
	public boolean isVideoTile() {
		return (type == TileType.TILE_TYPE_VIDEO);
	}
	
	public void print() {
		Log.d("DEBUG", 	    
				 " Tile.print " +
	   			 " tileID: " + tileID +
	   			 " sphereID: " + sphereID +
	   			 " objectID: " + objectID +
	   			 " createdAt: " + createdAt +
	   			 " modifiedAt: " + modifiedAt +
	   			 " updatedAt: " + updatedAt +
	   			 " tileCreationDate: " + tileCreationDate +
	   			 " index: " + index +	   			 
	   			 " ownerID: " + ownerID +	 
	   			 " Type type: " + type +
	   			 " tileDescription: " + tileDescription +	
	   			 " tileTags: " + tileTags +	              
	   			 " localMediaURL: " + localMediaURL +	         
	   			 " attachedFilename: " + attachedFilename +	   			   
	   			 " localMediaShortDurationURL: " + localMediaShortDurationURL +	
	   			 " attachedText: " + attachedText);	     			 			 			   			 		
	}
	
	/**
	 * Replaces any list already held with what the database returns, so attachments added in
	 * memory but never inserted are dropped.
	 */
	public void loadLocalAttachments() {
		// load local attachments
		TileAttachmentDAO tileAttDAO = AppSingleton.getSingleton().getTileAttachmentDAO();
		attachments = tileAttDAO.getTileAttachmentsByTile(this);
		if (attachments == null)
			attachments = new ArrayList<TileAttachment>(); // empty list to avoid nulls
	}
	
	public void addAttachment(TileAttachment attachment) {
		if (attachments == null)
			attachments = new ArrayList<TileAttachment>();
		attachments.add(attachment);
	}

	
	/**
	 * Pulls remote attachments this tile lacks locally, inserts each into the database and adds it
	 * to the list; loadLocalAttachments should run first so stored attachments are recognised and
	 * skipped.
	 */
	public void syncNewAttachments() {
		Log.d("msg", "syncNewAttachments");
		if (!getRemoteObject().has("attachments"))
			return;
		
		List<ParseObject> remoteAttachments = getRemoteObject().getList("attachments");
		Log.d("msg", "Total attachments of tile " + getIndex() + " is " + remoteAttachments.size());
		atts:
		for (ParseObject remoteAttachment : remoteAttachments) {
			ParseObject fetched;
			try {
				fetched = remoteAttachment.fetchIfNeeded();
			} catch (ParseException e) {
				Log.d("error", "Error fetching remote attachment " + e.getMessage());
				// A failed or null fetch ends the whole sync, so later attachments in the list are
				// left for another call.
				return;
			}
			if (fetched == null) {
				Log.d("msg", "Remote attachment fetched is null");
				return;
			}
			// On vendor tiles only attachments whose userId matches the logged-in user are kept.
			if (isVendorTile()) {
				// if is a vendor tile, certify that the attachments is indeed for this vendor
				String userId = remoteAttachment.getString("userId");
				if (!ParseUser.getCurrentUser().getObjectId().equals(userId) ) {
					// attachment belongs to another user. Continue to next one.
					Log.d("msg", "Attachment is not from the same user");
					continue atts;
				}
			}
			// Matching is by objectId; local attachments without one never match, so they cannot
			// hide a remote one.
			if (getAttachments() != null) {
				// see if to filter out this attachment.
				for (TileAttachment localAtt : this.getAttachments()) {
					if (localAtt.getObjectId() != null && localAtt.getObjectId().equals(remoteAttachment.getObjectId()) ) {
						// attachment already exists. Continue to next one.
						continue atts;
					}
				}
			}
			// Each new attachment is inserted locally before it joins the in-memory list.
			TileAttachment localAtt = new TileAttachment(remoteAttachment, this);
			localAtt.insertLocal();						
			addAttachment(localAtt);
		}
	}
	
	/**
	 * A tile counts as a vendor tile only when vendorName is set and not empty.
	 */
	public boolean isVendorTile() {
		if (vendorName != null &&  vendorName.length() > 0)
			return true;
		return false;
	}
	
	public boolean hasCustomShareMsg() {
		// Requires fetched data and the key, so it guards getCustomShareMsg, which does no null
		// check of its own.
		return remoteObject != null && remoteObject.isDataAvailable() && remoteObject.has("customShareMsg");
	}
	
	public String getCustomShareMsg() {
		return remoteObject.getString("customShareMsg");
	}
}
