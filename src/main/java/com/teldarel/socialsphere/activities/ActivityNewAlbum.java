/*
 * Collects a name for a new album from the photos and videos passed in by the launching intent,
 * then builds the album and opens the 3D sphere view. Tapping submit calls createSphere, which
 * starts LoadingTilesFromDiskAsyncTask on the selected paths; the task reports back through
 * finishedProcessingTiles, which calls createWhirlii and then goTo3DScreen. The four lists from
 * the intent are read by position, so index i in paths, ids, types and orientations must describe
 * the same item. The doingTileProcessing and alreadyCreating flags stop a second submit from
 * starting another load or another album.
 */
package com.teldarel.socialsphere.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.LoadingTilesDelegate;
import com.teldarel.socialsphere.LoadingTilesFromDiskAsyncTask;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.Tile;
import com.teldarel.socialsphere.db.TileType;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;
import com.teldarel.socialsphere.utilities.VideoUtils;

import java.util.ArrayList;

public class ActivityNewAlbum extends BaseActivity implements LoadingTilesDelegate
{

	/**
	 * Parallel lists from the launching intent: entry i of each describes the same selected item.
	 */
	private ArrayList<String> paths;
	private ArrayList<Integer> ids;
	private ArrayList<Integer> types;
	private ArrayList<Integer> orientations;
	protected LoadingTilesFromDiskAsyncTask task;
	/**
	 * True from the start of the disk task until finishedProcessingTiles runs.
	 */
	protected boolean doingTileProcessing;
	/**
	 * Set once the album has been created; nothing in this class clears it, so later submits only
	 * overwrite sphereName.
	 */
	protected boolean alreadyCreating;
	protected ArrayList<Bitmap> atlasTiles;
	private String sphereName;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_new_album );

		Intent intent = getIntent();
		paths = intent.getStringArrayListExtra( "SelectedImagesPaths" );
		ids = intent.getIntegerArrayListExtra( "SelectedImagesIds" );
		orientations = intent.getIntegerArrayListExtra( "SelectedOrientations" );
		types = intent.getIntegerArrayListExtra( "SelectedTypes" );
	}

	public void submitTapped( View v )
	{
		EditText nameEdit = (EditText)findViewById( R.id.activity_new_album_name_edit );
		TextView error = (TextView)findViewById( R.id.activity_new_album_error );
		error.setVisibility( View.GONE );
		// An empty name shows the error label and creates nothing; the label is hidden first so a
		// later valid submit clears an earlier error.
		if( nameEdit.getText().length() == 0 )
		{
			error.setVisibility( View.VISIBLE );
		}
		else
		{
			createSphere( nameEdit.getText().toString() );
			hideKeyboard();
		}
	}

	protected void createSphere( String name )
	{
		Log.d( "msg", "createSphere: " + name );
		// The name is stored even when the guard below skips the work, because createWhirlii reads
		// the field later and not the argument.
		sphereName = name;
		if( !doingTileProcessing && !alreadyCreating )
		{
			resizeTiles();
		}
	}

	protected void resizeTiles()
	{
		Log.d( "msg", "resizeTiles" );
		doingTileProcessing = true;
		// The activity passes itself as the delegate, so the task's result comes back through
		// finishedProcessingTiles.
		task = new LoadingTilesFromDiskAsyncTask( this );
		task.setPicturesOrientations( orientations );
		task.setPicturesIds( ids );
		ArrayList<TileType> typesAsTileType = new ArrayList<TileType>();
		// Maps each stored integer to its TileType; a value that is neither picture nor video is
		// dropped, so this list can be shorter than paths.
		for( Integer t : types )
		{
			if( t == TileType.TILE_TYPE_PICTURE.getValue() )
			{
				typesAsTileType.add( TileType.TILE_TYPE_PICTURE );
			}
			else if( t == TileType.TILE_TYPE_VIDEO.getValue() )
			{
				typesAsTileType.add( TileType.TILE_TYPE_VIDEO );
			}
		}
		task.setPicturesTypes( typesAsTileType );
		task.setContext( getApplicationContext() );
		task.execute( paths );
	}

	@Override
	public void finishedProcessingTiles( ArrayList<Bitmap> bitmaps)
	{
		Log.d( "msg", "ActivityNewAlbum::finishedProcessingTiles " + bitmaps.size() );
		// The bitmaps are kept until goTo3DScreen hands them to the singleton.
		atlasTiles = bitmaps;
		doingTileProcessing = false;

		createWhirlii();
	}

	protected void createWhirlii()
	{
		Log.d( "msg", "ActivityNewAlbum::createWhirlii" );
		alreadyCreating = true;

		// Create the Album already
		Sphere sphere = Sphere.createNewSphere( sphereName, "", Sphere.SPHERE_PRIVACY_GROUP, paths.size(), null );
		System.out.println( "Sphere id is " + sphere.getSphereID() );
		int i = 0;
		// The counter i pairs each tile with the same position in types and paths; only video
		// entries are changed and saved, and pictures keep what createNewSphere gave them.
		for( Tile tile : sphere.getTiles() )
		{
			//figure out if there is a video instead, then update the local URL and type
			if( types.get( i ) == TileType.TILE_TYPE_VIDEO.getValue() )
			{
				tile.setType( TileType.TILE_TYPE_VIDEO );
				tile.setLocalMediaURL( paths.get( i ) );
				// Example: video item 2 with a path ending in .mp4 gets the attached name
				// tile_2.mp4, if getExtension returns the part after the dot.
				tile.setAttachedFilename( "tile_" + i + "." + VideoUtils.getExtension( tile.getLocalMediaURL() ) );
				tile.saveLocal();
			}
			i++;
		}
		
		goTo3DScreen( sphere );
	}

	protected void goTo3DScreen( Sphere sphere )
	{
		// The sphere and bitmaps go through the singleton, not through the intent, which carries
		// only the path, orientation and id lists.
		AppSingleton.getSingleton().setSphereDataObject( sphere );
		AppSingleton.getSingleton().setAtlasTiles( atlasTiles );

		Intent intent = new Intent( this, SphereViewOpenglES20Activity.class );
		intent.putStringArrayListExtra( "AssetsFullRes", paths );
		intent.putIntegerArrayListExtra( "AssetsOrientations", orientations );
		intent.putIntegerArrayListExtra( "AssetsIds", ids );

		// Clearing the task removes this activity and the earlier screens, so Back from the sphere
		// view does not return to the album form.
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
		// Drops this activity's reference once the singleton holds the bitmaps.
		atlasTiles = null;
		startActivity( intent );
	}

	protected void hideKeyboard()
	{
		InputMethodManager inputManager = (InputMethodManager)this.getSystemService( Context.INPUT_METHOD_SERVICE );
		EditText et = ( (EditText)this.findViewById( R.id.activity_new_album_name_edit ) );
		et.clearFocus();
		inputManager.hideSoftInputFromWindow( et.getWindowToken(), 0 );
	}
}
