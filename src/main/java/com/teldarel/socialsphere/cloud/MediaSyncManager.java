/*
 * Pushes local media files to cloud storage through the AmazonClient singleton and reacts when
 * each upload ends. sendFileToCloudServer takes the remote name from the sphere: its song path for
 * tile index -1, otherwise the tile's attached filename. It may swap in a trimmed copy of a video,
 * then tells the callback to delete that copy after a successful upload.
 * sendVoiceAttachmentToCloudServer uploads an attachment under its own remote name and has nothing
 * to delete. On success, both call the queue-removal method with the original local name.
 */
package com.teldarel.socialsphere.cloud;

import android.util.Log;

import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.TileAttachment;
import com.teldarel.socialsphere.utilities.VideoUtils;

import java.io.File;

public class MediaSyncManager {

	//Singleton
	private static MediaSyncManager singleton;
	
	private MediaSyncManager() {
	}
	
	/**
	 * The constructor is private, so this lazily created object is the only instance.
	 */
	public static MediaSyncManager getSingleton()
	{
		if( MediaSyncManager.singleton == null )
		{
			MediaSyncManager.singleton= new MediaSyncManager();
		}
		
		return MediaSyncManager.singleton;
	}
	
	protected void addMediaFileToQueueOnUserPrefs( String filename )
	{
		Log.d("msg","TODO:::MediaSyncManager::addMediaFileToQueue");
	}

	protected void removeMediaFileFromQueueOnUserPrefs( String filename )
	{
		Log.d("msg","TODO:::MediaSyncManager::removeMediaFileToQueue");
	}
	

    
    /**
     * Uses the three-argument transferFile, so the callback gets a null path and false; the local
     * file is always kept.
     */
    public void sendVoiceAttachmentToCloudServer(TileAttachment voiceAttachment)
    {
        final String localFilename = voiceAttachment.getLocalFilename();
        AmazonClient amazonClient = AmazonClient.getSingleton();
        // A missing file only logs, and nothing is uploaded.
        File file = new File( voiceAttachment.getLocalFilename() );
        if( file.exists() )
        {
            amazonClient.transferFile(voiceAttachment.getRemoteFilename(), file, new AmazonClient.AmazonClientFinishCallback() {

                @Override
                public void finished(String remoteFilename, String localFilePath, boolean success, boolean removeFile)
                {
                    Log.d("msg", "Upload of " + localFilename + " finished with success of " + success);
                    if( success )
                    {
                        MediaSyncManager.this.removeMediaFileFromQueueOnUserPrefs(localFilename);
                    }
                }
            });
        }
        else
        {
            Log.d("msg", "Ooops, file does not exists");
        }
    }
	
	public void sendFileToCloudServer(final String localFilename, boolean isAudio, int tileIndex, Sphere sphere) {
		Log.d("msg", "MediaSyncManager::sendFileToCloudServer(" + localFilename + "," + isAudio
				+ "," + tileIndex + "," + sphere.getObjectId());

		// Send the song to server
		final AmazonClient amazonClient = AmazonClient.getSingleton();

		String remoteFilename;
		// -1 selects the sphere's main song instead of a tile.
		if (tileIndex == -1) {
			Log.d("msg", "Is main song");
			remoteFilename = sphere.getRemoteSongPath();
		} else {
			remoteFilename = sphere.getTileAtIndex(tileIndex).getAttachedFilename();
			// A tile with no attached name can't be uploaded, so the method returns before
			// touching the file.
			if (remoteFilename == null) {
				Log.d("msg", "Oooops, remote filename is null");

				return;
			}
		}

		Log.d("msg", "Remote filename is " + remoteFilename);

		File file = new File(localFilename);
		if (file.exists()) {
			String trimmedVideoPath = null;
			boolean removeFile;

			// If it's a video we may need to trim it
			if (VideoUtils.needToTrim(localFilename)) {
				// Trimming happens only when VideoUtils says it is needed. If trim returns null,
				// the original file is uploaded and kept.
				trimmedVideoPath = VideoUtils.trim(localFilename);
				if (trimmedVideoPath == null) {
					file = new File(localFilename);
					removeFile = false;
				} else {
					Log.d("msg", "TrimmedVideoPath " + trimmedVideoPath);

					// The trimmed copy is sent in place of the original. For example, a long clip
					// at localFilename goes up from trimmedVideoPath, and the callback then
					// deletes that copy.
					file = new File(trimmedVideoPath);
					removeFile = true;
				}
			} else {
				removeFile = false;
			}

			// trimmedVideoPath is null whenever removeFile is false, so the callback's delete
			// branch never receives a null path.
			amazonClient.transferFile(remoteFilename, file, new AmazonClient.AmazonClientFinishCallback() {

				// The callback's removeFile and localFilePath are the values passed to
				// transferFile and shadow the outer locals. An untrimmed upload gets null and
				// false, so nothing is deleted.
				@Override
				public void finished(String remoteFilename, String localFilePath, boolean success,
						boolean removeFile) {
					Log.d("msg", "Upload of " + localFilename + " finished with success of "
							+ success);
					if (success) {
						// The queue entry is keyed by the original path, even when a trimmed copy
						// was sent.
						MediaSyncManager.this.removeMediaFileFromQueueOnUserPrefs(localFilename);

						Log.d("msg", "Remove file " + removeFile + " " + localFilePath);
						if (removeFile) {
							// Only the trimmed copy is deleted; the original at localFilename
							// stays in place.
							File file = new File(localFilePath);

							boolean fileSuccess = file.delete();
							if (fileSuccess) {
								Log.d("msg", "File " + localFilePath + " deleted with success.");
							} else {
								Log.d("msg", "File " + localFilePath + " not deleted.");
							}
						}
					}
				}
			}, trimmedVideoPath, removeFile);
		} else {
			Log.d("msg", "Ooops, file does not exists");
		}
	}
    
}
