/*
 * Shows a list of locations the user has sent before, one row per record in a cursor from
 * ConversationManager, with each row showing a URL-decoded name, an address and a map image loaded
 * from a file path. Tapping a row copies that row's map file next to itself with "_copy" inserted
 * before the extension. It then returns the copy's path, the name and the address as the activity
 * result and finishes. The click handler depends on bindView storing the map path as the image
 * view's tag. A static bitmap cache with scaling helpers is emptied, and its bitmaps recycled,
 * each time the screen pauses.
 */
package com.att.ui.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileUtils;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.encore.EncoreActivity;
import com.att.logger.Log;
import com.att.ui.model.ConversationManager;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class RecentLocationsScreen extends EncoreActivity {
    private static final String TAG          = "RecentLocationScreen";

    /**
     * Thumbnail edge in density-independent pixels; getBitmapForUri multiplies it by screen
     * density, so at density 1.5 it becomes round(87.0) = 87 pixels.
     */
    private static final int    PICTURE_SIZE_DIB = 58;

    private ConversationManager conversationManager;
    private ListView  locationsListView;

    /**
     * Cache shared by all instances of the screen and keyed by media URI string; addToMap creates
     * it on first use and releaseMap empties it.
     */
    private static WeakHashMap<String, Bitmap> hashMap = null;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recent_locations);

        TextView titleView = (TextView) findViewById(R.id.recentLocationsTitle);
        titleView.setTypeface(FontUtils.getCVTypeface(4, this));
        
        Intent i = getIntent();
        if (i != null) {
            conversationManager = new ConversationManager(RecentLocationsScreen.this, 0L);
            locationsListView = (ListView) findViewById(R.id.recentLocationsList);
            TextView emptyMsg = (TextView) findViewById(android.R.id.empty);
            if (emptyMsg != null) {
                emptyMsg.setTypeface(FontUtils.getCVTypeface(3, this));
                locationsListView.setEmptyView(emptyMsg);
            }
            // The adapter starts with no cursor and receives the manager's sent-locations cursor
            // through changeCursor.
            RecentLocationsAdapter locationsListAdapter = new RecentLocationsAdapter(this);
            locationsListAdapter.changeCursor(conversationManager.getSentLocationsCursor());
            locationsListView.setAdapter(locationsListAdapter);
            locationsListView.setOnItemClickListener(onLocationClick);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The empty view is attached again on each resume, so the message shows whenever the
        // cursor has no rows.
        locationsListView.setEmptyView(findViewById(android.R.id.empty));
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Every cached bitmap is recycled and the cache cleared here, so thumbnails must be
        // rebuilt when the screen comes back.
        releaseMap();
    }

    /**
     * Binds the cursor columns "name", "description" and "file" to the name, address and map views
     * of each row.
     */
    class RecentLocationsAdapter extends CursorAdapter {

        private LayoutInflater layoutInflater;

        /**
         * A ViewHolder holds fields for display. This optimization avoids extra
         * findViewById().
         */
        public class ViewHolder {
            public TextView  locationName;
            public TextView  address;
            public ImageView locationMap;
        }

        /**
         * Overwritten by every newView and bindView call; it only passes the current row's holder
         * between statements and keeps no per-row state.
         */
        private RecentLocationsAdapter.ViewHolder holder = null;

        public RecentLocationsAdapter(Context context) {
            super(context, null, false);
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = layoutInflater.inflate(R.layout.recent_location_item, null);
            holder = new ViewHolder();
            holder.locationName = (TextView) v.findViewById(R.id.locationName);
            holder.address = (TextView) v.findViewById(R.id.locationAddress);
            holder.locationMap = (ImageView) v.findViewById(R.id.locationMap);

            holder.locationName.setTypeface(FontUtils.getCVTypeface(2, RecentLocationsScreen.this));
            holder.address.setTypeface(FontUtils.getCVTypeface(2, RecentLocationsScreen.this));

            // The holder is kept as the view's tag so bindView can reuse the lookups when a row
            // view is recycled.
            v.setTag(holder);
            return v;
        }

        public void bindView(View v, Context context, Cursor cursor) {
            holder = (RecentLocationsAdapter.ViewHolder) v.getTag();

            String locationName = cursor.getString(cursor.getColumnIndex("name"));
            String address = cursor.getString(cursor.getColumnIndex("description"));
            // Both values are decoded as UTF-8 URL encoding, so "+" becomes a space; if the
            // encoding is unsupported, the raw strings are shown.
            try {
                locationName = URLDecoder.decode(locationName, "UTF-8");
                address = URLDecoder.decode(address, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("failed to decode utf-8");
            }

            holder.locationName.setText(locationName);
            // Both branches strip a single leading newline from the address, for example "\nMain
            // St" becomes "Main St"; the name view is hidden only when the name is null or empty.
            if (locationName != null && locationName.length() > 0) {
                holder.locationName.setVisibility(View.VISIBLE);
                if (address.startsWith("\n")) {
                    String newStr = "\n";
                    address = address.substring(newStr.length());
                }
            } else {
                if (address.startsWith("\n")) {
                    String newStr = "\n";
                    address = address.substring(newStr.length());
                }
                holder.locationName.setVisibility(View.GONE);
            }
            holder.address.setText(address);

            String mapPath = cursor.getString(cursor.getColumnIndex("file"));
            // The tag is cleared first because a recycled row view keeps the tag of an earlier
            // row; only an existing map file sets it again, and the click handler reads it to
            // decide whether the row can be picked.
            holder.locationMap.setTag(null);
            if ((mapPath != null) && (!TextUtils.isEmpty(mapPath))) {
                File map = new File(mapPath);
                if (map.exists()) {
                    holder.locationMap.setImageURI(Uri.parse(map.toString()));
                    holder.locationMap.setTag(mapPath);
                } else {
                    holder.locationMap.setImageResource(R.drawable.icon_no_photo);
                }
            }
        }
    }

    private AdapterView.OnItemClickListener onLocationClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            TextView locationName = (TextView) view.findViewById(R.id.locationName);
            TextView address = (TextView) view.findViewById(R.id.locationAddress);
            ImageView map = (ImageView) view.findViewById(R.id.locationMap);

            // Rows without an existing map file have a null tag, so the tap is ignored.
            String fileName = (String) map.getTag();
            if (fileName == null) {
                return;
            }
            File src = new File(fileName);
            // The extension is taken from the last dot: "/maps/loc.png" gives ".png" and the copy
            // name "/maps/loc_copy.png"; replace changes every occurrence of that text in the
            // path, not only the last.
            String fileType = fileName.substring(fileName.lastIndexOf("."), fileName.length());
            String copyMapFileName = fileName.replace(fileType, "_copy" + fileType);
            Log.d(TAG, "OnItemClickListener map file name = " + copyMapFileName);

            File dest = new File(copyMapFileName);
            // If the copy fails, the screen stays open and no result is set.
            if (!FileUtils.copyFile(src, dest)) {
                Log.d(TAG, "OnItemClickListener failed to copy map file");
                return;
            }

            // The name and address are taken from the row's views as shown, the copy path goes in
            // "message_text", and the copy's file URI becomes the intent data.
            Intent i = new Intent();
            i.putExtra("ExtraType", 16);
            i.putExtra("location_address", address.getText());
            i.putExtra("location_name", locationName.getText());
            i.putExtra("message_text", copyMapFileName);
            i.setData(Uri.fromFile(dest));
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    };

    /**
     * Returns the cached bitmap for the URI if there is one; otherwise it decodes and scales a new
     * square bitmap sized by screen density, and caches it only when that result is not null.
     */
    private Bitmap getBitmapForUri(String mediaUriStr) {
        Log.d(TAG, "enter getBitmapForUri");
        Bitmap ret = getAtMap(mediaUriStr);
        if (ret == null) {
            Log.d(TAG, "Bit map not exist in the hash map - create a new bit map");
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            int picSize = Math.round(PICTURE_SIZE_DIB * displaymetrics.density);
            ret = createScaledImage(mediaUriStr, picSize, picSize);
            if (ret != null) {
                addToMap(mediaUriStr, ret);
            }
        }
        return ret;
    }

    /**
     * Decodes the bitmap through Utils and scales it to fit within the bounds; the decoded
     * original is recycled only when scaling returned a different object, so the returned bitmap
     * is never recycled here. An IOException or OutOfMemoryError yields null.
     */
    private Bitmap createScaledImage(String mediaUriStr, int maxWidth, int maxHeight) {
        Log.d(TAG, "enter createScaledImage");
        Bitmap ret = null;
        try {
            Bitmap bitmap = Utils.getBitmapFromUri(this, mediaUriStr);
            if (bitmap != null) {
                ret = Utils.getScaledBitmap(bitmap, maxWidth, maxHeight);
                if (ret != bitmap) {
                    bitmap.recycle();
                }
            }
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        } catch (OutOfMemoryError e) {
            Log.d(TAG, e.getMessage());
        }
        return ret;
    }
    
    private static void addToMap(String uri, Bitmap bitmap) {
        Log.d(TAG, "Add recent location bitmap to the hash map. file URI=" + uri);
        if (hashMap == null) {
            hashMap = new WeakHashMap<String, Bitmap>();
        }
        hashMap.put(uri, bitmap);
    }

    private static Bitmap getAtMap(String uri) {
        // An entry can be cleared between containsKey and get, in which case get returns null,
        // which callers treat the same as a miss.
        if (hashMap != null && hashMap.containsKey(uri)) {
            return hashMap.get(uri);
        }
        return null;
    }
    
    /**
     * After this, any bitmap that getBitmapForUri returned earlier is recycled and can no longer
     * be drawn; only bitmaps not already recycled are recycled again.
     */
    private static void releaseMap() {
        if (hashMap != null) {
            Log.d(TAG, "release the recent location bitmap hash");
            Iterator<Map.Entry<String,Bitmap>> iter = hashMap.entrySet().iterator();
            while (iter.hasNext()) {
                Bitmap bitmap = iter.next().getValue();
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                } else {
                    Log.d(TAG, "Warning - Hold a recycled bitmap in the hash");
                }
            }
            hashMap.clear();
        }
    }
}
