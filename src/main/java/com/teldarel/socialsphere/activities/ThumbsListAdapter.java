/*
 * Adapter over the file paths of a sphere's tiles. Each row shows a thumbnail decoded off the UI
 * thread and a short age label such as "5m", "3h" or "2d", taken from the sphere's tile at the
 * same position. setTilesFilenames must be called before getCount or getItem, and setSphere before
 * any row is bound. ViewHolder caches a row's views together with the loader task that currently
 * fills its image.
 */
package com.teldarel.socialsphere.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldarel.socialsphere.BitmapUtils;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.Tile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class ThumbsListAdapter extends BaseAdapter
{
    private final Activity activity;
    /**
     * Drives the row count; the position indexes both this list and sphere.getTileAtIndex, so the
     * two must be in the same order.
     */
    private ArrayList<String> tilesFilenames;
    private Sphere sphere;

    public ThumbsListAdapter(Activity context)
    {
        activity = context;
    }

    public void setTilesFilenames(ArrayList<String> theTilesFilenames)
    {
        tilesFilenames = theTilesFilenames;
    }

    public void setSphere(Sphere theSphere)
    {
        sphere = theSphere;
    }

    @Override
    public int getCount()
    {
        return tilesFilenames.size();
    }

    @Override
    public String getItem(int position)
    {
        return tilesFilenames.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    class ViewHolder
    {
        public ImageView imgView;
        public TextView lbl;
        public ThumbLoaderTask task;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        ViewHolder holder = null;

        if (view == null)
        {
            view = LayoutInflater.from(activity).inflate(R.layout.adapter_view_thumb_fullscreen, parent, false);
            holder = new ViewHolder();
            holder.imgView = (ImageView) view.findViewById(R.id.thumb_img_view);
            holder.lbl = (TextView) view.findViewById(R.id.thumb_lbl);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        // A null tile or one with no date leaves the label empty.
        holder.lbl.setText("");
        // Date preference: the remote object's creation date when its data is loaded, then the
        // tile's own creation date, then the local record's createdAt.
        Tile tile = sphere.getTileAtIndex(position);

        if (tile != null)
        {
            Date d = null;

            if (tile.getRemoteObject() != null && tile.getRemoteObject().isDataAvailable())
                d = tile.getRemoteObject().getCreatedAt();
            else if (tile.getTileCreationDate() != null)
                d = tile.getTileCreationDate();
            else
                d = tile.getCreatedAt();

            if (d != null)
            {
                holder.lbl.setText(formatDate(d));
            }
        }

        loadPicture(holder, position);

        return  view;
    }

    /**
     * Integer division truncates at each unit. For example, 150 minutes ago gives 150 minutes, 2
     * hours and 0 days, so "2h". 50 hours ago gives 2 days, so "2d". 30 seconds ago gives 0
     * minutes, which is shown as "1m".
     */
    protected String formatDate(Date origDate)
    {
        Date now = new Date();
        long diff = now.getTime() - origDate.getTime();
        long diffMinutes = diff / 1000 / 60, diffHours = 0, diffDays = 0;
        String value = "";

        diffHours = diffMinutes / 60;
        diffDays = diffHours / 24;

        if (diffDays == 0)
        {
            if (diffHours == 0)
            {
                if (diffMinutes == 0)
                    diffMinutes = 1;

                value = diffMinutes + "m";
            }
            else
            {
                value = diffHours + "h";
            }
        }
        else
            value = diffDays + "d";

        return value;
    }

    protected void loadPicture(ViewHolder holder, int position)
    {
        String tilePath = tilesFilenames.get(position);

        // A new task starts for each bind; the row's earlier task is cancelled, so a recycled view
        // never shows a late result from an older position.
        if (holder.task != null)
            holder.task.cancel(false);
        // THREAD_POOL_EXECUTOR lets several rows decode at once, instead of the one-at-a-time
        // order of plain execute.
        ThumbLoaderTask task = new ThumbLoaderTask(holder.imgView);
        holder.task = task;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tilePath);
    }

    class ThumbLoaderTask extends AsyncTask<String, Void, Bitmap>
    {
        /**
         * Held weakly so a pending decode does not keep a discarded row view alive.
         */
        private final WeakReference<ImageView> imageViewReference;

        public ThumbLoaderTask(ImageView imageView)
        {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params)
        {
            Bitmap thumb = BitmapUtils.decodeFile(params[0], 128);

            // A file that cannot be decoded falls back to the bundled nopicture image.
            if (thumb == null)
            {
                Log.d("msg", "Oooops, tile is null[3]");
                if (imageViewReference != null)
                {
                    ImageView imView = imageViewReference.get();
                    // The fallback image needs the view's context; get() returns null once the
                    // view has been collected, and then no image is needed.
                    if (imView != null)
                        thumb = BitmapFactory.decodeResource(imView.getContext().getResources(), R.drawable.nopicture);
                }
            }

            return  thumb;
        }

        /**
         * AsyncTask skips this method for a cancelled task. A null picture leaves the view with
         * whatever image it already had.
         */
        @Override
        protected void onPostExecute(Bitmap picture)
        {
            if (imageViewReference != null && picture != null)
            {
                final ImageView imageView = imageViewReference.get();

                if (imageView != null)
                {
                    imageView.setImageBitmap(picture);
                }
            }
        }
    }
}
