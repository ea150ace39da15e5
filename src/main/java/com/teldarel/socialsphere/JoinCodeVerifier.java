/*
 * Turns a share code into access to a remote sphere through Parse cloud functions, then opens that
 * sphere. verifyCode calls verifyShareCode, and handleVerifyShareCodeReturn chooses among three
 * paths: open a sphere already stored locally, ask the server to grant access, or download the
 * sphere. giveAccessToSphere grants access, downloads when needed and then starts setupFriendship.
 * Once the server answers while the activity is active, the delegate's finishedVerification is
 * called a single time with the outcome. The two cloud-function callbacks do nothing once the
 * parent activity is no longer active.
 */
package com.teldarel.socialsphere;

import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.teldarel.socialsphere.activities.BaseFragmentActivity;
import com.parse.CountCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;

public class JoinCodeVerifier {

	//properties
	private DownloadProgressBar progressBar;
	private BaseFragmentActivity parentActivity;
	private JoinCodeVerifierDelegate delegate;
	/**
	 * Replaced by each download this verifier starts; the download callbacks read this field when
	 * they fire.
	 */
	private LoadingPanel loadingPanel;

	//getters and setters
	public DownloadProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(DownloadProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	//methods
	public JoinCodeVerifier(BaseFragmentActivity theParentActivity, ProgressBar theProgressBar, JoinCodeVerifierDelegate theDelegate){
		// The raw bar is wrapped unanchored, so show and hide toggle the bar itself.
		parentActivity = theParentActivity;
		progressBar = new DownloadProgressBar(theProgressBar);
		delegate = theDelegate;
	}
	
	/**
	 * Without network only a toast appears; the progress bar and the delegate are not touched. The
	 * code is sent upper-cased, so "ab12" goes out as "AB12".
	 */
	public void verifyCode(String code){
        if(!AppSingleton.getSingleton().isNetworkReachable(parentActivity)){
        	Toast.makeText(parentActivity, "You must have network connectivity to join an album", Toast.LENGTH_LONG).show();
        }
        else{
        	progressBar.show();

            final HashMap<String, String> params = new HashMap<>();
            params.put("code", code.toUpperCase());

            ParseCloud.callFunctionInBackground("verifyShareCode", params, new FunctionCallback<Object>() {
                public void done(Object returnObject, ParseException e) {
                	// An answer that arrives after the activity stopped being active is dropped:
                	// the bar stays visible and the delegate is not told.
                	if (parentActivity.isActive()) {
	                	Log.d("msg", "Done with verifyShareCode");
	                	
	                	if(e == null){
	                		handleVerifyShareCodeReturn(returnObject);
	                	}
	                	else{
	                		Log.d("msg", "With exception: " + e);
	                		progressBar.hide();
	                		delegate.finishedVerification(false);
	                	}
                	}
                }
            });
        }
	}
	
	/**
	 * A list answer holds the share token at index 0 and the remote sphere at index 1. With three
	 * or more elements, the giveAccessToSphere call is skipped on both the local and the remote
	 * path. Any other answer is treated as an Integer status.
	 */
	protected void handleVerifyShareCodeReturn(Object returnObject){
        Log.d("msg", "Return object is " + returnObject);
        
        if(returnObject instanceof ArrayList){
        	ArrayList<ParseObject> returnArray = (ArrayList<ParseObject>)returnObject;
        	ParseObject token = returnArray.get(0);
        	ParseObject sphere = returnArray.get(1);
        	Log.d("msg", "Token is " + token.getObjectId());
        	
        	//checks if the sphere already exists in the local storage
        	Sphere localSphere = SyncManager.getSingleton().findSphereForRemoteObject(sphere);
        	
        	// The lookup by remote object decides whether to open the local copy or to download.
        	if(localSphere != null){
        		//Set up user access in the server
        		Log.d("msg", "We already have this sphere");
    			// Access is requested with existsInLocalStorage true, so its callback neither
    			// reports nor downloads; success is reported here without waiting for the grant.
    			if (returnArray.size() < 3) {
        			giveAccessToSphere(sphere, token, true);
        		}
        		progressBar.hide();
        		delegate.finishedVerification(true);
    			
           		AppSingleton.getSingleton().goTo3DView(localSphere, parentActivity);
        	}
        	else{
        		Log.d("msg", "We don't have this whirlii yet");
        		// For a two-element list, the grant's callback later hides the bar, reports to the
        		// delegate and downloads. Otherwise the else branch does those steps directly.
        		if(returnArray.size() < 3){
        			giveAccessToSphere(sphere, token);
        		}
        		else{
        			progressBar.hide();
        			delegate.finishedVerification(true);
        			downloadAndOpenWhirlii(sphere, true);
        		}
        	}
        }
        else{ //error
        	Log.d("msg", "Return object indicates error");
        	
        	// Status mapping: negative or positive gives "no longer valid" and zero gives "does
        	// not match". For example, -1 shows the first message.
        	Integer retResult = (Integer)returnObject;
        	Log.d("msg", "Ret result is " + retResult);
    		progressBar.hide();
    		delegate.finishedVerification(false);
        	if(retResult < 0){
        		Toast.makeText(parentActivity, "This code is no longer valid", Toast.LENGTH_LONG).show();
        	}
        	else if(retResult == 0){
        		Toast.makeText(parentActivity, "Provided code does not match. Please check it and try again", Toast.LENGTH_LONG).show();
        	}
        	else{
        		Toast.makeText(parentActivity, "This code is no longer valid", Toast.LENGTH_LONG).show();
        	}
        }
	}
	
	protected void giveAccessToSphere(ParseObject sphere, ParseObject token){
		giveAccessToSphere(sphere, token, false);
	}
	
	/**
	 * Private spheres are writable only when the token's sharedPermission is 2, so 1 gives
	 * read-only access; any other privacy mode gives write access. The server's returned object is
	 * what gets downloaded and whose ownerUser becomes the friend.
	 */
	protected void giveAccessToSphere(ParseObject sphere, ParseObject token, boolean existsInLocalStorage){
		
		boolean writePermission = false;
		
		if(sphere.getInt("privacyMode") == Sphere.SPHERE_PRIVACY_PRIVATE){
			writePermission = (token.getInt("sharedPermission") == 2);
			AppSingleton.getSingleton().sharingChangeInviteStateIfNeeded(token);
        }
        else{
        	writePermission = true;
        }
		
    	// The anonymous callback can only capture a final local, so the parameter is copied.
    	final boolean existsInLocalStorageFinal = existsInLocalStorage;
    	
        HashMap<String, Object> params = new HashMap<>();
        params.put("sphereId", sphere.getObjectId());
        params.put("writePermission", writePermission);
        
        ParseCloud.callFunctionInBackground("giveAccessToSphere", params, 
        		new FunctionCallback<ParseObject>() {
                    public void done(ParseObject object, ParseException e) {
                    	if (parentActivity.isActive()) {
                    		progressBar.hide();
                            // A sphere already stored locally was reported to the delegate when it
                            // was opened; otherwise the delegate learns here whether access was
                            // granted, and on failure the user is also shown a toast.
                            if(!existsInLocalStorageFinal){
                            	delegate.finishedVerification(e == null);
                            }
                            
                            if(e == null){
                            	Log.d("msg", "giveAccessToSphere completed with success");
                             
                            	// Spheres already stored locally were opened by the caller, so
                            	// only new ones are downloaded. The friendship setup below runs
                            	// after any successful grant.
                            	if(!existsInLocalStorageFinal){
                            		//now we need to download the whirlii
                            		downloadAndOpenWhirlii(object, true);
                            	}
                            	
                            	//Set up the friendship between users
                            	setupFriendship(object.getParseUser("ownerUser"), token);
                            }
                            else{
                            	Log.d("msg", "giveAccessToSphere completed with exception: " + e);
                            	Toast.makeText(parentActivity, "There was an error trying to open the sphere", Toast.LENGTH_LONG).show();
                            }
                    	}
                    }
        	});
	}
	
	/**
	 * AppSingleton's set of downloading spheres blocks a second download of the same sphere; a
	 * repeated call only logs.
	 */
	protected void downloadAndOpenWhirlii(final ParseObject sphereRemote, boolean fromInvite){
		//Checks if it is downloading in background
    	if(AppSingleton.getSingleton().isDownloadingSphere(sphereRemote)){
    		Log.d("msg", "Is already downloading");
    	}
    	else{
    		// The sphere is registered before the download starts and removed in the finished
    		// callback, whether the download succeeded or not.
    		AppSingleton.getSingleton().addDownloadingSphere(sphereRemote);
        	
        	loadingPanel = new LoadingPanel(parentActivity);
        	loadingPanel.show(String.format("Opening %s ...", sphereRemote.getString("name")));
        	
    		//Download whirlii in background
    		SyncManager.getSingleton().downloadSphere(sphereRemote, parentActivity, new SyncManager.DownloadCompleteCallback(){
				@Override
				public void downloadFinished(Sphere sphere) {
					Log.d("msg", "downloadFinished (callback)");
					loadingPanel.hide();
					
					// Removal happens before the null check, so a failed download can be retried.
					// On failure, hiding the panel is the only visible effect.
					AppSingleton.getSingleton().removeDownloadingSphere(sphereRemote);

					if(sphere != null){
						Log.d("msg", "Successfully");
			           	
			           	//Open whirlii
			           	AppSingleton.getSingleton().goTo3DView(sphere, parentActivity);
					}
					else{
						Log.d("msg", "with error");
					}
				}
    		}, new SyncManager.DownloadProgressCallback(){

				@Override
				public void progressUpdate(float progress) {
					Log.d("msg", "downloadProgress " + progress);
					// The fraction is passed on unchanged; LoadingPanel shows 0.5 as 50.
					loadingPanel.updateProgress(progress);
				}
    		});
    	}
	}
	
	/**
	 * Fetches the sphere owner, then counts Friendship rows pairing the owner with the current
	 * user in either column order, and adds the friend only when the count is zero. Failures are
	 * only logged.
	 */
	protected void setupFriendship(ParseUser friend, ParseObject token){
		Log.d("msg", "setupFriendship");
		Log.d("msg", "token.cellNumber is " + token.getString("cellNumber"));
		
		friend.fetchInBackground(
				new GetCallback<ParseObject>(){
					
					@Override
					public void done(ParseObject object, ParseException e) {
                        if (e == null) {
                        	Log.d("msg", "Success fetching friend user");
                        	ParseUser me = ParseUser.getCurrentUser();
                        	
                        	//Check if friendship already exists to avoid duplicated
                        	ParseQuery<ParseObject> friendshipQuery1 = new ParseQuery<ParseObject>("Friendship");
                            friendshipQuery1.whereEqualTo("user1", me);
                            friendshipQuery1.whereEqualTo("user2", friend);
                            ParseQuery<ParseObject> friendshipQuery2 = new ParseQuery<ParseObject>("Friendship");
                            friendshipQuery2.whereEqualTo("user1", friend);
                            friendshipQuery2.whereEqualTo("user2", me);
                            ArrayList<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
                            queries.add(friendshipQuery1);
                            queries.add(friendshipQuery2);
                            // Combining the two queries with or lets one count cover both
                            // directions: user1=me with user2=friend, or the reverse.
                            ParseQuery<ParseObject> friendshipQuery = ParseQuery.or(queries);
                            friendshipQuery.countInBackground(new CountCallback(){

								@Override
								public void done(int count, ParseException e) {
									if(e == null){
										Log.d("msg", "Friendship count: " + count);
										if(count == 0){
											AppSingleton.getSingleton().addFriendToCurrentUser(friend);
										}
										
										// This runs whatever the count was. A token without
										// isGroupToken, or with it set to 0, counts as a personal
										// invite.
										if(!token.containsKey("isGroupToken") || (token.getInt("isGroupToken") == 0)){
											Log.d("msg", "aqui 1");
											
											//update registered user with the phone number from the invitation if it is not set yet
											if(token.containsKey("cellNumber")){
												// An existing number on the user is never
												// overwritten; the save runs in the background and
												// its result is not checked.
												if(!me.containsKey("cellNumber")){
													Log.d("msg", "aqui 2");
														
													me.put("cellNumber", token.getString("cellNumber"));
													me.saveInBackground();
												}
											}
										}
										
									}
									else{
										Log.d("msg", "Exception while trying to count freindships: " + e);
									}
								}
                            });
                        }
                        else{
                        	Log.d("msg", "Exception fetching user: " + e);
                        }
					}
				
		});
	}
	
	//interfaces
	public interface JoinCodeVerifierDelegate{
		/**
		 * Receives true after the sphere was opened or access granted, and false after a failed
		 * call, an error status or a failed grant.
		 */
		public void finishedVerification(boolean verified);
	}
}
