/*
 * Lists the music on external storage and returns the path of the song the user picks. onCreate
 * queries the media store once for entries marked as music, sorted by id, and the adapter reads
 * rows from that cursor by list position. Tapping a row records its index and redraws the list so
 * only that radio button is checked. The done menu item returns the selected file path with
 * RESULT_OK, or shows a toast if nothing is selected.
 */
package com.teldarel.socialsphere.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.teldarel.socialsphere.R;

public class AudioGalleryActivity extends BaseActivity
{
	/**
	 * Row count of the cursor, read once in onCreate and used as the list length.
	 */
	private int count;
	protected MusicAdapter musicAdapter;
	Cursor musiccursor;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_songselect );

		String mProjection[] = new String[]
		{ MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA };

		// Keeps only media store entries whose IS_MUSIC flag is non-zero.
		String mSelection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
		// managedQuery leaves the cursor's lifecycle to the activity; the cursor is kept and read
		// again for every row and for the final selection.
		musiccursor = managedQuery( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mProjection, mSelection, null, MediaStore.Audio.Media._ID );
		count = musiccursor.getCount();
		System.out.println( "number of songs: " + count );

		ListView listview = (ListView)findViewById( R.id.activity_songselect_listview );

		musicAdapter = new MusicAdapter();
		listview.setAdapter( musicAdapter );

		listview.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( AdapterView<?> parent, final View view, int position, long id )
			{
				musicAdapter.setSelectedIndex( position );
				// Redrawing all rows lets getView uncheck the previously selected row. Example:
				// with row 3 checked, tapping row 5 sets selectedIndex to 5, and both rows are
				// bound again with row 3 unchecked.
				musicAdapter.notifyDataSetChanged();
			}
		} );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		Log.d( "msg", "AudioGalleryActivity::onCreateOptionsMenu" );
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.activity_songgallery, menu );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int id = item.getItemId();
		if( id == R.id.action_songgallery_done ) // done tapped
		{
			Log.d( "msg", "Done tapped" );
			// A null id means no row has been tapped yet, and this check also keeps
			// getSelectedSongPath from reading position -1.
			if( musicAdapter.getSelectedSongID() != null )
			{
				Intent intent = new Intent();
				intent.putExtra( "songPath", musicAdapter.getSelectedSongPath() );
				System.out.println( "selected music id: " + musicAdapter.getSelectedSongID() );
				Log.d( "msg", "path is " + musicAdapter.getSelectedSongPath() );
				setResult( RESULT_OK, intent );
				finish();
			}
			else
			{
				Toast.makeText( this, "Please select a song", Toast.LENGTH_LONG ).show();
			}
			return true;
		}
		// Any other menu item is left to default handling.
		return false;
	}

	class ViewHolder
	{
		TextView titleview;
		TextView artistview;
		RadioButton radioview;
		int id;
		ImageView thumbView;

	}

	public class MusicAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public MusicAdapter()
		{

			mInflater = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE );
		}

		/**
		 * Position of the chosen row, or -1 when no row has been tapped.
		 */
		int selectedIndex = -1;

		public void setSelectedIndex( int index )
		{
			selectedIndex = index;
		}

		@Override
		public int getCount()
		{
			return count;
		}

		@Override
		public Object getItem( int index )
		{
			// Items are just positions; the song data is read from the cursor in getView.
			return index;
		}

		@Override
		public long getItemId( int index )
		{
			return index;
		}

		@Override
		public View getView( int index, View convertView, ViewGroup parent )
		{

			ViewHolder holder;
			if( convertView == null )
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate( R.layout.songgalleryitem, null );
				holder.titleview = (TextView)convertView.findViewById( R.id.songgallery_item_title );
				holder.artistview = (TextView)convertView.findViewById( R.id.songgallery_item_artist );
				holder.radioview = (RadioButton)convertView.findViewById( R.id.radio1 );

				convertView.setTag( holder ); // make the holder to remember it's
												// values!
			}
			else
			{
				holder = (ViewHolder)convertView.getTag(); // get the holder from
															// current view
			}

			// The title and artist views take the row position as their view id.
			holder.titleview.setId( index );
			holder.artistview.setId( index );
			holder.id = index;

			// Moves the shared cursor to this row before reading; other reads move it again, so
			// the position is only valid right here.
			musiccursor.moveToPosition( index );
			int title_column_index = musiccursor.getColumnIndexOrThrow( MediaStore.Audio.Media.TITLE );
			int artist_column_index = musiccursor.getColumnIndexOrThrow( MediaStore.Audio.Media.ARTIST );

			String songName = musiccursor.getString( title_column_index );
			String artistName = musiccursor.getString( artist_column_index );

			System.out.println( "song name: " + songName );
			holder.titleview.setText( songName );
			holder.artistview.setText( artistName );

			// radio button
			if( selectedIndex == index )
			{
				holder.radioview.setChecked( true );
			}
			else
			{
				holder.radioview.setChecked( false );
			}
			holder.id = index;

			return convertView;
		}

		public String getSelectedSongID()
		{
			// Returns null when nothing is selected; otherwise the _ID of the selected row, read
			// as a string.
			String id = null;
			if( selectedIndex >= 0 )
			{
				musiccursor.moveToPosition( selectedIndex );
				int id_column_index = musiccursor.getColumnIndexOrThrow( MediaStore.Audio.Media._ID );
				id = musiccursor.getString( id_column_index );
			}
			return id;
		}

		/**
		 * Precondition: a row must be selected; the done handler checks getSelectedSongID first.
		 */
		public String getSelectedSongPath()
		{
			musiccursor.moveToPosition( selectedIndex );
			int data_column_index = musiccursor.getColumnIndexOrThrow( MediaStore.Audio.Media.DATA );
			Log.d( "msg", "data column index: " + data_column_index );
			return musiccursor.getString( data_column_index );
		}

	}

}
