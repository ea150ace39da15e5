package com.teldarel.socialsphere;

import android.util.Log;

import com.teldarel.socialsphere.db.TileAttachmentDAO;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Calendar;
import java.util.Date;

/**
 * Attachment to a Tile, mirrored in the local database and the "TileAttachment_test" Parse class;
 * objectId stays null until the remote save succeeds.
 */
public class TileAttachment {
	private String objectId;
	private String localFilename;
	private String remoteFilename;
	private String userId;
	private String personName;
	private Tile tile;
	private Date createdAt;
	/**
	 * Local database key, kept apart from objectId so a row can exist before the remote save.
	 */
	private long tileAttachmentId;
	
	
	
	/**
	 * @return the objectId
	 */
	public String getObjectId() {
		return objectId;
	}
	/**
	 * @param objectId the objectId to set
	 */
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	/**
	 * @return the tileAttachmentId
	 */
	public long getTileAttachmentId() {
		return tileAttachmentId;
	}
	/**
	 * @param tileAttachmentId the tileAttachmentId to set
	 */
	public void setTileAttachmentId(long tileAttachmentId) {
		this.tileAttachmentId = tileAttachmentId;
	}
	/**
	 * @return the localFilename
	 */
	public String getLocalFilename() {
		return localFilename;
	}
	/**
	 * @param localFilename the localFilename to set
	 */
	public void setLocalFilename(String localFilename) {
		this.localFilename = localFilename;
	}
	/**
	 * @return the remoteFilename
	 */
	public String getRemoteFilename() {
		return remoteFilename;
	}
	/**
	 * @param remoteFilename the remoteFilename to set
	 */
	public void setRemoteFilename(String remoteFilename) {
		this.remoteFilename = remoteFilename;
	}
	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}
	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * @return the tile
	 */
	public Tile getTile() {
		return tile;
	}
	/**
	 * @param tile the tile to set
	 */
	public void setTile(Tile tile) {
		this.tile = tile;
	}
	public String getPersonName() {
		return personName;
	}
	public void setPersonName(String person) {
		this.personName = person;
	}
	
	public Date getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
	
	public TileAttachment() {
		
	}
	
	/**
	 * Constructor for an attachment made on this device; it reads the current Parse user, so a
	 * user session (possibly anonymous) must exist.
	 */
	public TileAttachment(String localFilename, String remoteFilename, String userId, Tile tile) {
		this.localFilename = localFilename;
		this.remoteFilename = remoteFilename;
		this.userId = userId;
		this.tile = tile;
		
		//Set the date to right now. If inserted from remote database, the date will be adjusted.
		createdAt = Calendar.getInstance().getTime();
		
		//TODO: Hardcoded names. Fix later.
		if (UserHelper.isAnonymous(ParseUser.getCurrentUser())){
			this.setPersonName("Anonymous User");
		}else{
			// A missing first or last name is concatenated as the text "null".
			this.setPersonName(ParseUser.getCurrentUser().getString ("firstName") + " " + ParseUser.getCurrentUser().getString ("lastName"));
		}
	}
	
	/**
	 * Constructor for an attachment downloaded from Parse; localFilename stays null and personName
	 * stays null when the remote row has no "personName".
	 */
	public TileAttachment(ParseObject remoteObject, Tile tile){
		setObjectId(remoteObject.getObjectId());
		setRemoteFilename(remoteObject.getString("remoteFilename"));
		setUserId(remoteObject.getString("userId"));
		setTile(tile);
		// The server creation time replaces a local timestamp so both copies sort the same way.
		createdAt = remoteObject.getCreatedAt();
		if (remoteObject.has("personName"))
			this.setPersonName(remoteObject.getString("personName"));
		Log.d("msg","Inserting new tile attachment from remote: " + this.getPersonName());
	}
	
	/**
	 * Persists the TileAttachment to the local database.
	 */
	public void insertLocal(){
		TileAttachmentDAO tileAttachmentDAO = AppSingleton.getSingleton().getTileAttachmentDAO();
		tileAttachmentId = tileAttachmentDAO.insertTileAttachment(this);
	}
	public void updateLocal(){
		TileAttachmentDAO tileAttachmentDAO = AppSingleton.getSingleton().getTileAttachmentDAO();
		tileAttachmentDAO.updateTileAttachment(this);
	}
	
	/**
	 * Builds a fresh remote object on every call, so calling it twice yields two remote rows
	 * rather than one update.
	 */
	private ParseObject createRemoteObject(){
		ParseObject parseObj = new ParseObject("TileAttachment_test");
		parseObj.put("remoteFilename", getRemoteFilename());
		parseObj.put("userId", getUserId());
		parseObj.put("personName", this.getPersonName());
		// Public read lets other users of the tile load the attachment.
		parseObj.getACL().setPublicReadAccess(true);
		
		return parseObj;
	}
	
	/**
	 * Saves remotely first, then writes the new objectId back to the local row, then links the
	 * attachment into the tile's "attachments" array; the tile is not touched if the attachment
	 * save fails.
	 */
	public void sendAttachmentToParseAndUpdateLocal(){
		final ParseObject attachmentRemote = createRemoteObject();
		final TileAttachment attachment = this;
		attachmentRemote.saveInBackground(new SaveCallback (){
			@Override
			public void done(ParseException e) {
				if (e != null)
					Log.d("error","Error while sending attachment to parse " + e.getMessage());
				else{
					Log.d("msg","SendAttachmentToParse --> objectId = " + attachmentRemote.getObjectId());
					if (attachmentRemote.getObjectId() != null){
						// Local update must follow the remote save because objectId exists only
						// after it.
						attachment.setObjectId(attachmentRemote.getObjectId());
						attachment.updateLocal();
						
						ParseObject tileRemote = attachment.getTile().getRemoteObject();
						// addUnique keeps a repeated call from listing the same attachment twice
						// in the tile.
						tileRemote.addUnique("attachments", attachmentRemote);
						// This is the tile field of the enclosing instance, which is the same
						// object as attachment.getTile() here.
						tile.fillBasicRemoteProperties(); //Add the tile attachment to the current basic tile saved on Parse
						tileRemote.saveInBackground();
					}else{
						Log.d("error","objectId of attachment is null");
					}
				}
			}
			
		});
	}
}
