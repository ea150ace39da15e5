/*
 * Shows one album ("sphere") as a 3D OpenGL ES 2.0 view and drives everything around it: chat,
 * menu, sharing, info, a background song and uploads to the cloud. A new sphere arrives with its
 * atlas tiles in AppSingleton and its full-res paths in the intent; those tiles are built into the
 * TextureMap `tm` here and written to storage. An existing sphere's atlas is instead read from
 * disk by the renderer, and its sync or remote load is started. Only 64 tiles are shown at once:
 * larger spheres rotate index lists `currentTiles`/`waitingTiles` every 20 seconds. That rotation
 * rebuilds `tm` on an executor thread and applies it on the UI thread. The `showingSubActivity`,
 * `showingOpenSphereActivity` and `initialSetup` flags decide which timers and GL work onPause,
 * onStop and onResume tear down or rebuild.
 */
package com.teldarel.socialsphere.opengl3d;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.teldarel.socialsphere.ActionWithTutorial;
import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.AppUtils;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.SyncManager;
import com.teldarel.socialsphere.Tile;
import com.teldarel.socialsphere.TutorialManager;
import com.teldarel.socialsphere.WhirliiConfirmationDialog;
import com.teldarel.socialsphere.WhirliiDialogActivity;
import com.teldarel.socialsphere.activities.BaseSocialActivity;
import com.teldarel.socialsphere.activities.MenuFragment;
import com.teldarel.socialsphere.activities.NewSphereFullscreenPhotoViewActivity;
import com.teldarel.socialsphere.activities.ShareSphereMainActivity;
import com.teldarel.socialsphere.activities.SphereInfoActivity;
import com.teldarel.socialsphere.activities.UnifiedCameraActivity;
import com.teldarel.socialsphere.cloud.AmazonClient;
import com.teldarel.socialsphere.cloud.MediaSyncManager;
import com.teldarel.socialsphere.utilities.VideoUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The WhirliiDialogActivity interface is implemented but adds no members here; every lifecycle
 * hook checks the sphere or the GL view because onCreate can return before either is set.
 */
public class SphereViewOpenglES20Activity extends BaseSocialActivity implements WhirliiDialogActivity {

	/**
	 * Runs cyclePictures every 20 seconds while the sphere has more than 64 tiles; null when no
	 * cycling is scheduled, which is what isTileCycling tests.
	 */
	protected ScheduledThreadPoolExecutor cyclePicturesTimer;
	/**
	 * True from the start of a cycle until onFinishedCyclePictures applies the new pages; while
	 * true a second cycle returns at once and every navigation action below is skipped.
	 */
	protected boolean isCyclingPictures;
	protected WhirliiConfirmationDialog exitDialog;
	/**
	 * Set by openFullscreenPhoto so the update-check timer survives the pause and stop caused by
	 * the fullscreen screen; cleared on each onResume.
	 */
	private boolean showingOpenSphereActivity;
	protected boolean locked;
	/**
	 * Pages built by the last cyclePictures on the executor thread and read afterwards by
	 * onFinishedCyclePictures on the UI thread.
	 */
	protected ArrayList<Bitmap> atlasPages;
	/**
	 * Texture map shared with the GL renderer; it is refilled in place by recreateSphere and
	 * cycling, and replaced by rebuildSphere3D.
	 */
	protected TextureMap tm;
	protected ArrayList<String> imagesPaths;
	/**
	 * True only between onCreate and the first onResume, so that first resume does not rebuild
	 * what onCreate just started rendering.
	 */
	protected boolean initialSetup;

	private MediaPlayer mediaPlayer;
	private SphereGLSurfaceView mGLView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("msg", "SphereViewOpenglES20Activity::onCreate");

		super.onCreate(savedInstanceState);

		initialSetup = true;
		showingOpenSphereActivity = false;
		locked = false;

		setContentView(R.layout.activity_sphere_view);

		// Must exist before verifyTilesToHighlight clears it; the tile index lists stay null until
		// tile cycling is set up.
		highlightedTiles = new ArrayList<String>();
		currentTiles = null;
		waitingTiles = null;

		sphere = AppSingleton.getSingleton().getSphereDataObject();
		// Returning here leaves mGLView and tm null, which is why later hooks guard against them.
		if (sphere == null) {
			System.out.println("Oops, sphere is null. Severe error");
			return;
		}
		// An album whose sync already runs (the pending check starts it when the app starts) is
		// shown through the instance that the sync fills in with its ids and share token; one read
		// before its first upload ended, as that upload left it.
		sphere = SyncManager.getSingleton().getSyncingSphere(sphere);
		AppSingleton.getSingleton().setSphereDataObject(sphere);

		// configUI reads the sphere's name, so it has to run after the sphere is resolved above.
		configUI();

		tm = new TextureMap();
		// The same init arguments are used by every rebuild in this class, so atlas pages built
		// elsewhere fit this map.
		tm.init(1024, 4);

		mGLView = (SphereGLSurfaceView) findViewById(R.id.sphere_view_glsurfaceview);

		// used to show likes and comments later on
		sphere.loadLikesAndCommentsCacheEmptyData();

		// building chat data
		sphere.buildChatEmptyCache();

		// False when the atlas is built in memory below; true for an existing sphere, whose atlas
		// pages the renderer reads back from disk.
		boolean rendererShouldLoadTexFromDisk = false;
		// The AssetsFullRes extra marks a freshly created sphere; the orientation and id lists
		// arrive with it and go together to the full-res save.
		if (getIntent().hasExtra("AssetsFullRes")) {
			imagesPaths = getIntent().getStringArrayListExtra("AssetsFullRes");
			final ArrayList<Integer> imagesOrientations = getIntent().getIntegerArrayListExtra("AssetsOrientations");
			final ArrayList<Integer> imagesIds = getIntent().getIntegerArrayListExtra("AssetsIds");
			final ArrayList<Bitmap> atlasTiles = AppSingleton.getSingleton().getAtlasTiles();

			// generate sphere preview
			final Bitmap tilePreview = atlasTiles.get(0);
			Log.d("msg", "Will rescale preview");
			Matrix flipMatrix = new Matrix();
			// A scale of 1 on x and -1 on y mirrors the preview top to bottom before it is saved.
			flipMatrix.preScale(1.0f, -1.0f);// flip vertically
			final Bitmap scaledTile = Bitmap.createBitmap(tilePreview, 0, 0, tilePreview.getWidth(), tilePreview.getHeight(), flipMatrix, false);
			final SphereViewOpenglES20Activity activity = this;

			// The copy is saved and recycled on this thread, so scaledTile must not be touched
			// afterwards; the atlas tile it came from is left intact.
			new Thread(new Runnable() {
				public void run() {
					activity.sphere.savePreviewOnLocalStorage(scaledTile, activity);
					scaledTile.recycle();
					Log.d("msg", "done saving preview");
				}
			}).start();

			// build the texture map and save the atlas pages to local storage
			ArrayList<Bitmap> atlasPages = tm.buildFromAtlasTiles(atlasTiles, sphere, getResources());
			Log.d("msg", "after texture map was built");
			// The singleton's reference to the tiles is dropped once they are built into `tm`.
			AppSingleton.getSingleton().setAtlasTiles(null);

			sphere.saveAtlasTextureOnLocalStorage(atlasPages, this, new Sphere.FinishWritingTextureAtlasCallback() {
				@Override
				public void finishedWritingTextureAtlas() {
					// The save callback may arrive off the UI thread, so the activity callback is
					// posted to it.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.finishedWritingTextureAtlas();
						}
					});
				}
			});
			// fullres pictures
			sphere.saveFullresPicturesOnLocalStorage(imagesPaths, imagesOrientations, imagesIds, this);
		} else {
			System.out.println("Opening an existent sphere");
			int numImages = sphere.getNumOfTiles();
			// At most 64 images are rendered; with 100 tiles the renderer gets 64 and the other 36
			// only appear through cycling.
			if (numImages > 64) {
				numImages = 64;
			}
			Log.d("msg", "numImages is " + numImages);

			tm.setTotalImages(numImages);
			rendererShouldLoadTexFromDisk = true;

			// A sphere with no objectId has not reached the cloud yet. In that case it is uploaded
			// from the start, unless its first upload is already running.
			if (SyncManager.getSingleton().isSyncOfSphereRunning(sphere) && !sphere.isInitialSyncDone()) {
				Log.d("msg", "Sphere is already being sent");
			} else if (sphere.getObjectId() != null) {
				sphere.loadRemoteObject(true, this);
			} else {
				Log.d("msg", "Will sync sphere from start");
				SyncManager.getSingleton().sendNewSphereToCloud(sphere, 0, this);
			}

			if (sphere.getNumOfTiles() > 64) {
				setupTileCycling();
			}
		}

		// start rendering
		mGLView.startRender(this, tm, rendererShouldLoadTexFromDisk);

		if (sphere.hasMainSong()) {
			setupSongUI();
			playSong();
		}

		checkShouldShowTutorial();
	}

	@Override
	protected void onPause() {
		Log.d("msg", "Sphere3DActivity::onPause " + showingSubActivity);
		super.onPause();

		isCyclingPictures = false;

		// While a screen opened from here is showing, the GL view and timers are kept; onStop
		// pauses them in that case instead.
		if (!showingSubActivity) {
			if (cyclePicturesTimer != null) {
				clearCyclingTimer();
			}

			// No GL view exists when onCreate returned early without sphere data.
			if (mGLView != null) {
				mGLView.clear();
				mGLView.onPause();
			}

			// The update-check timer keeps running while the fullscreen photo screen is open.
			if (!showingOpenSphereActivity) {
				if (timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
				}
			}

		}
	}

	@Override
	public void onBackPressed() {
		Log.d("msg", "Sphere3dActivity::onBackPrassed");
		// With the chat open, back closes the chat and its keyboard instead of leaving the sphere.
		if (chatFragment != null && chatFragment.isVisible()) {
			chatFragment.hide();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(findViewById(R.id.graphics_frameLayout1).getWindowToken(), 0);
			return;
		}

		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		Log.d("msg", "SphereViewOpenglES20Activity::onResume " + showingOpenSphereActivity);
		super.onResume();

		// Pause or stop may have cancelled and nulled the update timer, so it is recreated here.
		if (timer == null) {
			setupCheckForUpdatesTimer();
		}

		showingOpenSphereActivity = false;

		// onStop clears showingSubActivity, so this early return is only taken when the activity
		// was paused but not stopped, for example behind a translucent screen.
		if (showingSubActivity) {
			Log.d("msg", "Showing subActivity. Early return.");
			showingSubActivity = false;
			return;
		}

		if (sphere == null) {
			return;
		}

		if (!initialSetup) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppSingleton.getSingleton().getAppContext());
			// A one-shot request: cycling restarts from the first 64 tiles, and the key is removed
			// so it applies only once.
			if (sharedPrefs.contains("mustResetTileCycling")) {
				resetsTileCyclingData();

				SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
				sharedPrefsEditor.remove("mustResetTileCycling");
				sharedPrefsEditor.commit();
			}

			if (!addingNewTiles) {
				Log.d("msg", "mustRegenerate3D");
				verifyTilesToHighlight();

				// Up to 64 tiles with nothing to highlight only needs the atlas reloaded from
				// disk. Otherwise the map is rebuilt off the UI thread, using the tiles
				// `currentTiles` points at when cycling is active.
				if (sphere.getNumOfTiles() <= 64 && (highlightedTiles == null || highlightedTiles.size() == 0)) {
					tm.setTotalImages(sphere.getNumOfTiles());
					mGLView.getRenderer().setMustLoadAtlasFromDisk(true);
					mGLView.resumeRenderer();
				} else {
					Log.d("msg", "Rebuild with highlighting");
					enableGLSurfaceViewBackground();

					ArrayList<Tile> tilesToRender = new ArrayList<Tile>();
					ArrayList<String> highlightedTilesToRender = new ArrayList<String>();
					if (sphere.getNumOfTiles() > 64 && currentTiles != null) {
						ArrayList<Tile> allTiles = sphere.getTiles();
						for (int i = 0; i < currentTiles.size(); i++) {
							int index = currentTiles.get(i);
							tilesToRender.add(allTiles.get(index));
						}
					} else {
						tilesToRender = (ArrayList<Tile>) sphere.getTiles().clone();
						highlightedTilesToRender = highlightedTiles;
					}

					// `tm` is reinitialised before the builder fills it with the new pages.
					tm.init(1024, 4);

					// A copy goes to the builder thread because verifyTilesToHighlight clears and
					// refills the live list on the UI thread.
					final ArrayList<String> highlightedTilesToRenderFinal = (ArrayList<String>) highlightedTiles.clone();
					final ArrayList<Tile> tiles = tilesToRender;

					final SphereViewOpenglES20Activity activity = this;

					new Thread(new Runnable() {
						public void run() {
							TextureMapBuilder tmBuilder = new TextureMapBuilder();
							final ArrayList<Bitmap> atlasPages = tmBuilder.buildTextureMap(activity.sphere, tiles, activity,
									highlightedTilesToRenderFinal, activity.tm);

							// The built pages are applied on the UI thread, which recreateSphere
							// requires because it resumes the GL view.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									activity.recreateSphere(atlasPages);
								}
							});

						}
					}).start();
				}

				// A player kept through a pause without a stop plays on; onStop releases it.
				if (sphere.hasMainSong() && mediaPlayer == null) {
					playSong();
				}

				// setupCyclingTimer does nothing when an executor already exists, so this only
				// restarts cycling after onPause or onStop cleared it.
				if (sphere.getNumOfTiles() > 64) {
					setupCyclingTimer();
				}
			}
		} else {
			initialSetup = false;
		}

		// mGLView is null when onCreate returned without sphere data.
		if (mGLView != null) {
			Log.d("msg", "Will call mGLView.onResume");
			mGLView.onResume();
		}
	}

	@Override
	protected boolean is3DScreen() {
		return true;
	}

	// rebuild the texture map from the atlas pages and resume the renderer
	public void recreateSphere(ArrayList<Bitmap> atlasPages) {
		Log.d("msg", "recreateSphere");
		// The image count comes from the map itself, capped like everywhere else: a map holding 80
		// images is rebuilt for 64.
		int numImages = tm.totalImages();
		if (numImages > 64) {
			numImages = 64;
		}

		tm.buildFromAtlasPages(atlasPages, numImages);

		mGLView.resumeRenderer();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("msg", "Sphere3DActivity::OnStop");

		if (mGLView != null) {
			mGLView.clear();
		}

		// The pause of a sub-activity skipped this teardown in onPause, so the GL view and timers
		// are stopped here instead.
		if (showingSubActivity) {

			Log.d("msg", "will pause mglview");

			if (cyclePicturesTimer != null) {
				clearCyclingTimer();
			}

			mGLView.onPause();

			if (!showingOpenSphereActivity) {
				if (timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
				}
			}
		}

		// Cleared so the next onResume runs the full rebuild path.
		showingSubActivity = false;

		// The player is released on every stop; onResume starts a new one, because playSong runs
		// whenever the player is null.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sphere = null;
	}

	public void configUI() {
		setTitle(sphere.getName());

		menu = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu_fragment);
		loadDataIntoMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_new_album, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// If the tutorial has to be shown first, the action is queued in actionInQueue and
		// replayed by onActivityResult when the tutorial returns.
		if (item.getItemId() == R.id.action_newalbum) {
			ActionWithTutorial action = ActionWithTutorial.NEW_ALBUM;
			if (TutorialManager.mustShowTutorial(action, this)) {
				TutorialManager.showTutorial(action, this);
				actionInQueue = action;
			} else {
				openShereEditActivity();
			}
		} else if (item.getItemId() == android.R.id.home) {
			// The Up button is turned into a back key press and release, so it goes through
			// onBackPressed and closes an open chat first.
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			this.dispatchKeyEvent(event);
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
			this.dispatchKeyEvent(event);
		} else {
			handled = false;
		}
		return handled;
	}

	private void openShereEditActivity() {
		if (!isCyclingPictures) {
			Intent sphereEditActivity = new Intent(this, UnifiedCameraActivity.class);
			sphereEditActivity.putExtra("isNewSphere", true);
			startActivity(sphereEditActivity);
		}
	}

	// Call back methods for tracking the writing process of the texture atlas
	// and fullres images
	public void finishedWritingTextureAtlas() {
	}

	/**
	 * Starts the upload of the new sphere from step 0, once its full-res pictures are on local
	 * storage.
	 */
	public void finishedWritingFullresPictures() {
		Log.d("msg", "finishedWritingFullresPictures");
		SyncManager.getSingleton().sendNewSphereToCloud(sphere, 0, this);
	}

	public void openFullscreenPhoto(int selectedImageIndex) {
		// Set before the screen starts so onPause and onStop keep the update-check timer.
		showingOpenSphereActivity = true;

		// With cycling, the tapped index is a position in `currentTiles`. After one cycle of 8,
		// `currentTiles` is 8..71, so position 0 opens tile 8.
		if (sphere.getNumOfTiles() > 64) {
			if (currentTiles != null && currentTiles.size() > 0) {
				selectedImageIndex = currentTiles.get(selectedImageIndex);
			}
		}

		if (!isCyclingPictures) {
			Intent newSphereFullscreenPhotoViewActivity = new Intent(this, NewSphereFullscreenPhotoViewActivity.class);
			newSphereFullscreenPhotoViewActivity.putExtra("selectedImageIndex", selectedImageIndex);
			startActivity(newSphereFullscreenPhotoViewActivity);
		} else {
			Log.d("msg", "isCyclingPictures");
		}
	}

	@Override
	public void menuCloseTapped(View view) {
		menu.hide();
	}

	public void infoTapped(View view) {
		ActionWithTutorial action = ActionWithTutorial.INFO;
		Intent infoActivity = new Intent(this, SphereInfoActivity.class);

		// The intent is built first but only used when no tutorial has to be shown.
		if (TutorialManager.mustShowTutorial(action, this)) {
			TutorialManager.showTutorial(action, this);
			actionInQueue = action;
		} else {
			if (!isCyclingPictures) {
				startActivityForResult(infoActivity, REQUEST_INFO_ACTIVITY);
			}
		}
	}

	public void shareTapped(View view) {
		// Sharing needs the remote object loaded with its share token; until then only a toast is
		// shown.
		if (sphere.getRemoteObject().isDataAvailable() && sphere.getRemoteObject().has("token")) {
			ActionWithTutorial action = ActionWithTutorial.SHARE;
			Intent shareActivity = new Intent(this, ShareSphereMainActivity.class);

			if (TutorialManager.mustShowTutorial(action, this)) {
				TutorialManager.showTutorial(action, this);
				actionInQueue = action;
			} else {
				if (!isCyclingPictures) {
					startActivity(shareActivity);
				}
			}

		} else {
			Toast.makeText(this, "Share data was not loaded. Trying again on a few moments.", Toast.LENGTH_LONG).show();
		}
	}

	public void addTapped(View view) {
		Intent unifiedCameraActivity = new Intent(this, UnifiedCameraActivity.class);
		// The result arrives in onActivityResult as REQUEST_UNIFIED_CAMERA_ADD, which rebuilds the
		// sphere and adds the new tiles.
		startActivityForResult(unifiedCameraActivity, REQUEST_UNIFIED_CAMERA_ADD);
	}

	public void chatTapped(View view) {
		toggleChat();
	}

	@Override
	public void menuTapped(View view) {
		if (menu.myIsMenuVisible()) {
			menu.hide();
		} else {
			menu.show();
		}
	}

	public void lockTapped(View v) {
		// The button label shows "2D" while locked and "3D" otherwise; the renderer is told of
		// each change.
		locked = !locked;
		Button button = (Button) v;
		if (locked) {
			button.setText("2D");
		} else {
			button.setText("3D");
		}

		mGLView.getRenderer().onLockedChanged(locked);
	}

	@Override
	public void menuProfileTapped(View view) {
		// The base class gets false while a cycle is running, the same rule the other navigation
		// actions here follow.
		super.menuProfileTapped(view, !isCyclingPictures);
	}

	@Override
	public void menuViewAlbumsTapped(View view) {
		super.menuViewAlbumsTapped(view, !isCyclingPictures);
	}

	@Override
	public void menuSignoutTapped(View view) {
		super.menuSignoutTapped(view, !isCyclingPictures);
	}

	@Override
	public void menuSigninTapped(View view) {
		super.menuSigninTapped(view, !isCyclingPictures);
	}

	@Override
	public void menuNotificationsTapped(View view) {
		super.menuNotificationsTapped(view, !isCyclingPictures);
	}

	public void menuTutorialTapped(View view) {
		showTutorial(R.id.graphics_frameLayout1);
	}

	protected void setupSongUI() {
		Log.d("msg", "setupSongUI");

		ImageButton songButton = (ImageButton) findViewById(R.id.sphere_view_song_button);
		songButton.setVisibility(View.VISIBLE);
	}

	protected void switchSongButtonToPlay() {
		ImageButton songButton = (ImageButton) findViewById(R.id.sphere_view_song_button);
		songButton.setImageDrawable(getResources().getDrawable(R.drawable.music_play_but));
	}

	protected void switchSongButtonToPause() {
		ImageButton songButton = (ImageButton) findViewById(R.id.sphere_view_song_button);
		songButton.setImageDrawable(getResources().getDrawable(R.drawable.music_pause_but));
	}

	protected void playSong() {
		boolean hasLocalSong = false;
		// A local file is used only when the current user owns the sphere and the file exists on
		// this device; in every other case the song streams from the remote path.
		if (sphere.getOwner().equals(ParseUser.getCurrentUser().getObjectId())) {
			if (sphere.getLocalSongPath() != null) {
				File file = new File(sphere.getLocalSongPath());
				if (file.exists()) {
					hasLocalSong = true;
				}
			}
		}

		if (hasLocalSong) {
			playSongLocal();
		} else {
			playSongRemote();
		}

	}

	protected void playSongLocal() {
		// Playback starts in the prepared callback and turns the button to pause; completion turns
		// it back to play. A failure is only printed, so no song plays.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			Log.d("msg", "Local song path is " + sphere.getLocalSongPath());
			mediaPlayer.setDataSource(sphere.getLocalSongPath());

			mediaPlayer.prepareAsync();

			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mediaPlayer.start();
					switchSongButtonToPause();
				}
			});

			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					switchSongButtonToPlay();
				}
			});

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void playSongRemote() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			Log.d("msg", "Remote song path is " + sphere.getRemoteSongPath());
			// The stream address comes from AmazonClient for the sphere's remote song path.
			URL remoteURL = AmazonClient.getSingleton().generateURLForFile(sphere.getRemoteSongPath());
			Log.d("msg", "Remote url is " + remoteURL);
			mediaPlayer.setDataSource(remoteURL.toString());

			mediaPlayer.prepareAsync();

			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					Log.d("msg", "MediaPlayer OnPrepared remote");
					mediaPlayer.start();
					switchSongButtonToPause();
				}
			});

			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					switchSongButtonToPlay();
				}
			});
		} catch (IllegalArgumentException e) {
			Log.d("msg", "Illegal argument on media player: " + e);
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Without a main song, the tap opens the song picker instead.
	 */
	public void songPlayPause(View v) {
		if (sphere.hasMainSong()) {
			// No player after a song was just added or after a stop: the tap starts the song.
			if (mediaPlayer == null) {
				playSong();
			} else if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				switchSongButtonToPlay();
			} else {
				mediaPlayer.start();
				switchSongButtonToPause();
			}
		} else {
			goToAddSong();
		}
	}

	protected void goToAddSong() {
		// Picks audio from the device's media store; the result is handled as REQUEST_ADD_SONG.
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, REQUEST_ADD_SONG);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("SphereViewOpenglES20Activity::onActivityResult " + requestCode + " ==> " + resultCode);

		if (requestCode == REQUEST_UNIFIED_CAMERA_ADD) {
			showingSubActivity = false;

			if (resultCode == RESULT_OK) {
				// After tiles were added elsewhere, the atlas is read back from storage and
				// rendered before the new tiles are merged by addNewTiles.
				ArrayList<Bitmap> atlasPages = sphere.getTextureAtlasPagesFromStorage(this);

				recreateSphere(atlasPages);
				addNewTiles(data);
			} else {
				addingNewTiles = false;
				System.out.println("Select images cancelled or failed");
			}
		} else if (requestCode == TutorialManager.REQ_SHOW_TUTORIAL) {
			// Replays the action that was queued behind the tutorial; null views are passed
			// because none of these handlers reads its view.
			if (actionInQueue != null) {
				switch (actionInQueue) {
				case INFO:
					infoTapped(null);
					break;
				case SHARE:
					shareTapped(null);
					break;
				case NEW_ALBUM:
					openShereEditActivity();
					break;
				case CHAT:
					chatTapped(null);
					break;
				case ADD:
					addTapped(null);
					break;
				default:
					break;
				}
			}
		} else if (requestCode == REQUEST_SIGNIN) {
			if (menu != null) {
				loadDataIntoMenu();
			}
		} else if (requestCode == REQUEST_ADD_SONG) {
			if (resultCode == RESULT_OK) {
				Log.d("msg", "Selected song ok");

				Uri selectedSong = data.getData();
				// The picked content URI is turned into a file path, which addSong stores as the
				// local song.
				String path = AppUtils.getPathFromUri(this, selectedSong);
				addSong(path);
			} else {
				Log.d("msg", "select song cancelled or failed");
			}
		} else if (requestCode == REQUEST_INFO_ACTIVITY) {
			Log.d("msg", "Activity result from info screen");
			if (resultCode == RESULT_OK) {
				// The info screen returns the index of a picked photo; it is opened in fullscreen.
				showingSubActivity = true;
				openFullscreenPhoto(data.getIntExtra("selectedImageIndex", 0));
			}
		}
	}

	@Override
	protected void rebuildSphere3D(ArrayList<Bitmap> atlasPages) {
		// Unlike recreateSphere, this makes a new map and hands it to the GL view instead of
		// refilling the current one.
		if (sphere != null && mGLView != null) {
			tm = new TextureMap();
			tm.init(1024, 4);

			int numOfImages = sphere.getNumOfTiles();
			if (numOfImages > 64) {
				numOfImages = 64;
			}

			tm.buildFromAtlasPages(atlasPages, numOfImages);
			mGLView.setTextureMap(tm);
			Log.d("msg", "rebuildSphere3D done");
		} else {
			Log.d("msg", "Strange, sphere or mGLView are null");
		}
	}

	@Override
	protected void doTileHighlighting() {
		Log.d("msg", "doTileHighlighting commented out");
	}

	protected void verifyTilesToHighlight() {
		// Collects each distinct tile id from the sphere's unseen notifications; a tile with
		// several notifications is listed once.
		highlightedTiles.clear();

		ArrayList<ParseObject> notifications = sphere.getTileUnseenNotifications();
		if (notifications != null) {
			for (ParseObject object : notifications) {
				String tileId = object.getString("tileId");
				if (!highlightedTiles.contains(tileId)) {
					highlightedTiles.add(tileId);
				}
			}
		}
	}

	@Override
	protected void setupTileCycling() {
		if (sphere.getNumOfTiles() <= 64) {
			Log.d("msg", "No need for tile cycling");
			return;
		} else {
			Log.d("msg", "setupTileCycling");
			resetsTileCyclingData();
			setupCyclingTimer();
		}
	}

	/**
	 * With 100 tiles, `currentTiles` becomes 0..63 and `waitingTiles` 64..99.
	 */
	public void resetsTileCyclingData() {
		currentTiles = new ArrayList<Integer>();

		for (int i = 0; i < 64; i++) {
			currentTiles.add(i);
		}

		waitingTiles = new ArrayList<Integer>();
		for (int i = 64; i < sphere.getNumOfTiles(); i++) {
			waitingTiles.add(i);
		}
	}

	protected void setupCyclingTimer() {
		Log.d("msg", "setupCyclingTimer");
		// Only one executor is made; the first cycle runs after 20 seconds, then every 20 seconds.
		// The build runs on the executor thread and the result is applied on the UI thread.
		if (cyclePicturesTimer == null) {
			cyclePicturesTimer = new ScheduledThreadPoolExecutor(2);
			final SphereViewOpenglES20Activity activity = this;
			cyclePicturesTimer.scheduleAtFixedRate(new Runnable() {
				public void run() {
					// Nothing happens while the activity is inactive, so no cycle runs in the
					// background.
					if (activity.isActive()) {
						activity.cyclePictures();

						activity.runOnUiThread(new Runnable() {
							public void run() {
								activity.onFinishedCyclePictures();
							}
						});
					}
				}
			}, 20, 20, TimeUnit.SECONDS);
		}
	}

	@Override
	protected void cancelCyclingTimer() {
		// shutdown lets a running cycle finish; clearCyclingTimer uses shutdownNow and also
		// cancels the update-check timer.
		if (cyclePicturesTimer != null) {
			cyclePicturesTimer.shutdown();
			cyclePicturesTimer = null;
		}
	}

	@Override
	protected boolean isTileCycling() {
		return (cyclePicturesTimer != null && !cyclePicturesTimer.isShutdown());
	}

	protected void clearCyclingTimer() {
		Log.d("msg", "clearCyclingTimer");

		if (cyclePicturesTimer != null) {
			cyclePicturesTimer.shutdownNow();
			cyclePicturesTimer = null;
		}

		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	protected void cyclePictures() {
		Time time = new Time();
		time.setToNow();

		// Skips the cycle when there is nothing to swap or a previous cycle has not been applied
		// yet.
		if (currentTiles == null || waitingTiles == null || currentTiles.size() == 0 || waitingTiles.size() == 0 || isCyclingPictures) {
			Log.d("msg", "no current or waiting tiles proper setup");
			return;
		}
		isCyclingPictures = true;

		// Tiles swapped per cycle: 8, then 16 above 128 tiles, then 32 above 256; 200 tiles give
		// 16 and 300 give 32.
		int maxPicturesPerCycle = 8;
		if (sphere.getNumOfTiles() > 256) {
			maxPicturesPerCycle = 32;
		} else if (sphere.getNumOfTiles() > 128) {
			maxPicturesPerCycle = 16;
		}

		int numPicsToSwap = waitingTiles.size();
		// The batch never exceeds the waiting list: with 70 tiles only 6 wait, so 6 are swapped.
		if (numPicsToSwap > maxPicturesPerCycle) {
			numPicsToSwap = maxPicturesPerCycle;
		}
		// Each step moves the first waiting tile to the end of `currentTiles` and the oldest
		// current tile to the end of `waitingTiles`, so both keep their sizes. From 0..63 and
		// 64..99, eight steps give 8..71 and 72..99, 0..7.
		for (int i = 0; i < numPicsToSwap; i++) {
			currentTiles.add(waitingTiles.get(0));
			waitingTiles.remove(0);

			waitingTiles.add(currentTiles.get(0));
			currentTiles.remove(0);
		}

		ArrayList<Tile> allTiles = sphere.getTiles();
		ArrayList<Tile> tiles = new ArrayList<Tile>();
		for (int i = 0; i < currentTiles.size(); i++) {
			int index = currentTiles.get(i);
			tiles.add(allTiles.get(index));
		}

		time.setToNow();

		TextureMapBuilder tmBuilder = new TextureMapBuilder();
		// Builds the new visible 64 tiles into `tm` without highlighting; the pages are kept in
		// the field for onFinishedCyclePictures.
		atlasPages = tmBuilder.buildTextureMap(sphere, tiles, this, null, tm);

		if (atlasPages == null) {

		} else {
			time.setToNow();

			if (!isActive()) {
				isCyclingPictures = false;
				return;
			}

			time.setToNow();

			Log.d("msg", "cyclePictures end");
		}
	}

	protected void onFinishedCyclePictures() {
		if (!isActive()) {
			isCyclingPictures = false;
			return;
		}

		if (atlasPages == null) {
			return;
		}

		// Rebuilds the map for 64 images and flags it so the renderer uploads the new textures.
		tm.buildFromAtlasPages(atlasPages, 64);
		tm.setNeedsReload(true);
		isCyclingPictures = false;
	}

	public ArrayList<Integer> getCurrentTiles() {
		return currentTiles;
	}

	public ArrayList<Integer> getWaitingTiles() {
		return waitingTiles;
	}

	public boolean isLocked() {
		return locked;
	}

	public void handleArithmeticException(ArithmeticException e) {
		Log.d("msg", "Handling arithmetic exception on generate sphere " + e);

		// show message on toast for now
		Toast.makeText(this, R.string.error_open_sphere, Toast.LENGTH_LONG).show();
	}

	public void setShowingSubActivity(boolean showing) {
		// Only the false value is ever written here, whatever is passed.
		showingSubActivity = false;
	}

	public void enableGLSurfaceViewBackground() {
		Log.d("msg", "enableGLSurfaceViewBackground");
	}

	public void disableGLSurfaceViewBackground() {
		runOnUiThread(new Runnable() {
			public void run() {
				mGLView.setBackgroundColor(0xffffff);
			}
		});
	}

	protected void checkShouldShowTutorial() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppSingleton.getSingleton().getAppContext());
		// Shown only once per install: the flag is written now, so leaving within the 3 second
		// delay still counts as shown.
		if (!sharedPrefs.contains("tutorialShown")) {
			// show tutorial and set shown to true
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					showTutorial(R.id.graphics_frameLayout1);
				}
			}, 3000);

			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			sharedPrefsEditor.putBoolean("tutorialShown", true);
			sharedPrefsEditor.commit();
		}
	}

	protected void addSong(String songPath) {
		Log.d("msg", "addSong: " + songPath);
		String extension = VideoUtils.getExtension(songPath);
		// Example: objectId "abc" with an mp3 song gives "sphere_abc_main_song.mp3". A sphere not
		// synced yet has no objectId; its sync names and uploads the song once it has one.
		String remoteSongPath = sphere.getObjectId() == null ? null : "sphere_" + sphere.getObjectId() + "_main_song." + extension;

		// The sphere is captured in a final local because the save callback runs later, and
		// onDestroy nulls the field.
		final Sphere theSphere = sphere;
		// The song is saved locally in every case; the remote part follows only when the sphere
		// already has an objectId.
		sphere.setLocalSongPath(songPath);
		sphere.setRemoteSongPath(remoteSongPath);
		sphere.saveLocal();
		if (remoteSongPath == null) {
			return;
		}

		sphere.getRemoteObject().put("localSongURL", songPath);
		sphere.getRemoteObject().put("remoteSongPath", remoteSongPath);
		// The file upload starts only after the remote object saved successfully; a save error is
		// just logged and nothing is uploaded.
		sphere.getRemoteObject().saveInBackground(new SaveCallback() {

			public void done(ParseException e) {
				if (e == null) {
					Log.d("msg", "Successfully saved object. Proceed to upload");

					MediaSyncManager mediaSyncMgr = MediaSyncManager.getSingleton();
					mediaSyncMgr.sendFileToCloudServer(theSphere.getLocalSongPath(), true, -1, theSphere);

				} else {
					Log.d("msg", "Exception saving object: " + e);
				}
			}
		});
	}

	@Override
	protected void clearTextureMapBitmaps() {
		Log.d("msg", "clearTextureMapBitmaps");
		// `tm` may be null when onCreate returned without sphere data.
		if (tm != null) {
			tm.clearBitmaps();
		}
	}

	/*
	 * AsyncTask
	 */
	private class CycleTilesInBackgroundTask extends AsyncTask<Void, Void, Void> {
		private SphereViewOpenglES20Activity activity;

		public CycleTilesInBackgroundTask(SphereViewOpenglES20Activity activity) {
			this.activity = activity;
		}

		/**
		 * Runs the same steps as the cycling executor: cyclePictures in the background when the
		 * activity is active, then onFinishedCyclePictures on the UI thread.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			Log.d("msg", "CycleTilesInBackgroundTask::doInBackground");

			if (activity.isActive()) {
				activity.cyclePictures();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d("msg", "CycleTilesInBackgroundTask::onPostExecute");
			activity.onFinishedCyclePictures();
		}
	}

	/**
	 * Builds a texture map into the activity's `tm` from the given tiles and highlighted tile ids
	 * on a background thread, then lets the activity rebuild and resume the sphere on the UI
	 * thread.
	 */
	protected class BuildTextureMapTask extends AsyncTask<Void, Void, ArrayList<Bitmap>> {
		private Sphere sphere;
		private ArrayList<Tile> tiles;
		private ArrayList<String> highlightedTiles;
		private SphereViewOpenglES20Activity activity;
		private TextureMapBuilder tmBuilder;

		public BuildTextureMapTask(Sphere sphere, ArrayList<Tile> tiles, ArrayList<String> highlightedTiles,
				SphereViewOpenglES20Activity activity) {
			super();
			this.sphere = sphere;
			this.tiles = tiles;
			this.highlightedTiles = highlightedTiles;
			this.activity = activity;
			tmBuilder = new TextureMapBuilder();
		}

		@Override
		protected ArrayList<Bitmap> doInBackground(Void... params) {
			return tmBuilder.buildTextureMap(sphere, tiles, activity, highlightedTiles, activity.tm);
		}

		@Override
		protected void onPostExecute(ArrayList<Bitmap> atlasPage) {
			activity.recreateSphere(atlasPages);
		}
	}

}
