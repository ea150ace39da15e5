/*
 * Shows the comments of one tile in a sphere and lets the user post a new one. The host calls
 * setupData first; onResume then focuses the text field, opens the keyboard and binds the comment
 * list. The keyboard's send or done action and the add button both go to addComment. addComment
 * saves the comment through the tile, adds it to the sphere's cache on success, asks the host
 * activity to refresh, hides the keyboard and pops this fragment off the back stack. The row
 * adapter loads each commenter's profile picture in the background and decodes it into the row
 * through a ViewHolder.
 */
package com.teldarel.socialsphere.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.CommentObject;
import com.teldarel.socialsphere.DecodeProfileImageThread;
import com.teldarel.socialsphere.ProfileImageViewHolder;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.Tile;
import com.teldarel.socialsphere.WhirliiUser;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AddCommentFragment extends Fragment
{
 	/**
 	 * Size limit handed to DecodeProfileImageThread for each decoded profile picture.
 	 */
 	private final static int IMAGE_MAX_SIZE = 88; 
	
	protected int tileIndex;
	protected Sphere sphere;
    protected ArrayList<CommentObject> comments;
    protected ArrayAdapter<CommentObject> listAdapter;

	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
    }
	
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // get your view
        return inflater.inflate( R.layout.fragment_add_comment, container, false );
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();

    	// Runs on every resume, so the field gets focus and the keyboard is requested each time
    	// the fragment comes back into view.
    	final EditText editTxt = (EditText)getView().findViewById( R.id.add_comment_text );
    	// Set focus to this and show keyboard
    	editTxt.requestFocus();
    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.showSoftInput(editTxt, InputMethodManager.SHOW_IMPLICIT);

    	// Build list adapter and bind it
    	buildListAdapter();
    	
    	// Set action listener on keyboard
    	editTxt.setOnEditorActionListener( new EditText.OnEditorActionListener() 
    	{      
    		@Override        
    		public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) 
    		{
    			boolean handled = false;
	    		// Both send and done post the text; for any other action this returns false, so
	    		// the editor keeps its default handling.
	    		if( actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) 
	    		{
	    			// No length check here: an empty field still reaches addComment, which then
	    			// only hides the keyboard and closes the fragment.
	    			String text = new String( v.getText().toString() );
	    			addComment( text );
	    			handled = true;
	    		}
	    			
	    		return handled;        
	    		}    
    	});    	
    	
    	// Set click on add button
    	Button addCommentButton = (Button)getView().findViewById( R.id.add_comment_send_button );
        addCommentButton.setOnClickListener( new View.OnClickListener() 
        {
        	@Override
			public void onClick( View view )
			{
				// Taps on an empty field are ignored, so the fragment stays open.
				if (editTxt.getText().length() > 0)
				{
					addComment( editTxt.getText().toString() );
				}
			}
		});
    	
    }

    /**
     * Must be called before the fragment resumes: buildListAdapter binds the comments list and
     * addComment reads sphere and tileIndex.
     */
    public void setupData( int theTileIndex, ArrayList<CommentObject> theComments, Sphere theSphere)
    {
    	this.tileIndex = theTileIndex;
    	this.comments = theComments;
    	this.sphere = theSphere;
    }

    protected void buildListAdapter()
    {
        // The adapter wraps the same list passed to setupData.
        listAdapter = new AddCommentAdapter( getActivity(), R.layout.add_comment_adapter_view, comments );

        ListView listView = (ListView) getView().findViewById( R.id.add_comment_listview );
        listView.setAdapter( listAdapter );
    }
    
	public void addComment( String text )
	{
		Log.d("msg", "Add comment " + text );
    	EditText editText = (EditText)getView().findViewById( R.id.add_comment_text );
		if( text.length() > 0 )
		{
			// The field is cleared before the comment is posted.
			editText.setText( null );
	
			Tile tile = sphere.getTileAtIndex( tileIndex );
	
			// Create and save PFObject
			ParseUser user = ParseUser.getCurrentUser();
			
			// Make sure profile picture is in cache
			AppSingleton.getSingleton().getSphereDataObject().addProfilePictureToCache( user );
			
			// The creation time is the device clock at the moment of posting.
			CommentObject commentObj = new CommentObject( user.getObjectId(), user.getString( "firstName" ), user.getString( "lastName" ), text, Calendar.getInstance().getTime(), user.getEmail() );
			
			ParseObject comment = tile.postComment( commentObj, sphere );
			// A null result counts as a failure: the comment stays out of the cache and the user
			// sees a toast.
			if( comment != null )
			{
				sphere.addCommentToCache( tileIndex, commentObj );
			}
			else
			{
				Log.d( "msg", "Error posting comment" );
		    	Toast.makeText( getActivity(), "Error posting comment", Toast.LENGTH_LONG).show();
			}
			// The host must be a NewSphereFullscreenPhotoViewActivity, or this cast throws; the
			// host is refreshed after a failure as well as after a success.
			NewSphereFullscreenPhotoViewActivity parent = (NewSphereFullscreenPhotoViewActivity)getActivity();
			parent.updateComments( tile, tileIndex );
		}
    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    	// Every call, with or without text, ends by popping this fragment.
    	closeFragment();
	}

	protected void closeFragment()
	{
		getActivity().getSupportFragmentManager().popBackStack();
		
	}
    
    /**
     * Binds one CommentObject per row, showing its text, name, creation time and profile picture.
     */
    class AddCommentAdapter extends ArrayAdapter<CommentObject>
    {
        protected int rowLayoutResourceId;

        public AddCommentAdapter( Context context, int textViewResourceId, List<CommentObject> objects )
        {
            super(context, textViewResourceId, objects);
            this.rowLayoutResourceId = textViewResourceId;
        }

        /**
         * Rows are recycled through the ViewHolder tag. A profile picture callback from an earlier
         * binding can still arrive; it sets no image once the row holds another comment.
         */
        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            View row = convertView;
            final ViewHolder holder;
            if ( row == null )
            {
                LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                row = inflater.inflate(rowLayoutResourceId, parent, false);

                holder = new ViewHolder();

                holder.commentView = (TextView) row.findViewById( R.id.add_comment_adaptor_comment );
                holder.imageView = (ImageView)row.findViewById( R.id.add_comment_adaptor_imgview );
                holder.usernameView = (TextView) row.findViewById( R.id.add_comment_adaptor_username );
                holder.createdAtView = (TextView) row.findViewById( R.id.add_comment_adaptor_created_at );

                row.setTag( holder );
            }
            else
            {
                holder = (ViewHolder)row.getTag();
            }

            final CommentObject commentObj = getItem( position );
            holder.comment = commentObj;
            // The placeholder is set first so a reused row does not keep the previous commenter's
            // picture while the new one loads.
            holder.imageView.setImageResource( R.drawable.blank_profile_img_2 );

            // Load the profile picture from the cache in the background
            final NewSphereFullscreenPhotoViewActivity ctx = (NewSphereFullscreenPhotoViewActivity) getContext();
            WhirliiUser.getCachedProfilePictureInBackground( commentObj.userId, new GetDataCallback()
            {
                @Override
                public void done( byte[] data, ParseException e )
                {
                	// todo prevent when comment adapter is unloaded
                	if( ctx.isActive() && holder.comment == commentObj )
                	{
                        // A load error and a missing picture both end with the nopicture image.
                        if( e != null )
                        {
                            // Something went wrong
                            holder.imageView.setImageResource( R.drawable.nopicture );
                        }
                        else if ( data != null )
                        {
                            // Decode the Bitmap data
                            Thread thread = new Thread( new DecodeProfileImageThread( ctx, data, holder, IMAGE_MAX_SIZE ) );
                            // run() does the decode on the thread that delivered this callback; no
                            // new thread is started.
                            thread.run();
                        }
                        else
                        {
                            // Set no picture
                            holder.imageView.setImageResource( R.drawable.nopicture );
                        }
                	}
                }
            } );

            // Display the properly formatted comment
            holder.commentView.setText( commentObj.getComment() );
            holder.usernameView.setText( commentObj.getName() );

            holder.createdAtView.setText( commentObj.getFormattedCreatedAt() );

            return row;
        }

        /**
         * Also serves as the ProfileImageViewHolder target, so the decoder can set the bitmap on
         * this row's image view.
         */
        class ViewHolder implements ProfileImageViewHolder
        {
            public TextView commentView;
            public ImageView imageView;
            public TextView usernameView;
            public TextView createdAtView;
            /**
             * The comment this row shows now; the picture callback compares it by reference to
             * spot a reused row.
             */
            public CommentObject comment;

            @Override
            public void setProfileImage( Bitmap bitmap )
            {
                imageView.setImageBitmap( bitmap );
            }
        }
    }
}
