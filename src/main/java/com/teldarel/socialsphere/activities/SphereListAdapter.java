/*
 * Turns each SphereParseObjectUnion into a list row showing its name, creation and last-activity
 * dates, shot count and a thumbnail. Rows are reused through a ViewHolder kept in the row's tag.
 * Thumbnails come back through the hosting activity's loadThumb callback, which checks the
 * holder's position before setting the image.
 */
package com.teldarel.socialsphere.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.SphereParseObjectUnion;

import java.text.DateFormat;
import java.util.List;

public class SphereListAdapter extends ArrayAdapter<SphereParseObjectUnion> {

    protected int rowLayoutResourceId;

    /**
     * The context must be a SphereListVisualizationActivity, since getView casts it both to
     * Activity and to that class.
     */
    public SphereListAdapter(Context context, int  rowLayoutResourceId, List<SphereParseObjectUnion> data) {
        super(context, rowLayoutResourceId, data);
        this.rowLayoutResourceId = rowLayoutResourceId;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        ViewHolder vh = null;
        // A new row is inflated and its child views are looked up once; a recycled row reuses the
        // holder stored in its tag.
        if (row == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(rowLayoutResourceId, parent, false);
            vh = new ViewHolder();
            vh.titleView = (TextView) row.findViewById(R.id.spherelistview_txtTitle);
            vh.imageButton = (ImageView) row.findViewById(R.id.spherelistview_imgIcon);
            vh.createdOnView = (TextView) row.findViewById(R.id.spherelistview_createdOn);
            vh.updatedAtView = (TextView) row.findViewById(R.id.spherelistview_updatedOn);
            vh.numTilesView = (TextView) row.findViewById(R.id.spherelistview_numTiles);
            row.setTag(vh);
        }
        else
            vh = (ViewHolder) row.getTag();

        final  SphereParseObjectUnion sphere = getItem(position);

        vh.titleView.setText(sphere.getName());
        // Recording the position lets the thumbnail callback tell whether the row now shows
        // another item: a row drawn for position 3 and then reused for 12 ignores the late bitmap
        // for 3.
        vh.position = position;
        // Both dates use the short date style of the default locale.
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        vh.createdOnView.setText(df.format(sphere.getCreatedOn()));
        vh.numTilesView.setText(sphere.getNumOfTiles() + " Shots");
        vh.updatedAtView.setText("Last Activity: "+ df.format(sphere.getUpdatedAt()));
        final View finalRow = row;
        SphereListVisualizationActivity activity = (SphereListVisualizationActivity) getContext();
        activity.loadThumb(position, new SphereListActivity.LoadThumbCallback() {
			@Override
			public void done (Bitmap thumb) {
				// the row may have been recycled for another position meanwhile
				ViewHolder vh = (ViewHolder) finalRow.getTag();
				if (!(thumb == null) && (vh != null) && (vh.position == position)) {
					vh.imageButton.setImageBitmap(thumb);
				}
			}
		});
        return row;
    }
    public static class ViewHolder {
        public TextView titleView;
        public ImageView imageButton;
        public TextView createdOnView, updatedAtView, numTilesView;
        public int position;
    }
}
