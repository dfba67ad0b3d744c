/*
 * Loads contact avatar bitmaps for conversation views, caching them by conversation id in a static
 * LruCache shared by all loader instances and sized by bitmap bytes. loadPhoto shows a cached
 * bitmap at once or else the default icon, records the view as pending and asks the main-thread
 * handler to start loading; that handler starts a HandlerThread which opens each NEEDED contact
 * photo through ContactUtils, decodes it, caches it as LOADED and then messages back so cached
 * results are applied to pending views. Each cache entry moves from NEEDED to LOADING to LOADED,
 * and pause and resume gate both starting loads and applying results. Pending requests are keyed
 * by view, so a reused view keeps only its latest conversation.
 */
package com.att.ui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.ui.data.Conversation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asynchronously loads contact avatar photos
 */
public class ContactPhotoLoader implements Handler.Callback {

    /**
     * What values for mMainThreadHandler: this one asks for a loader pass, the next reports that a
     * pass finished.
     */
    protected static final int MESSAGE_REQUEST_LOADING = 1;

    protected static final int MESSAGE_PHOTOS_LOADED = 2;

    public final static int mDefaultResourceId = R.drawable.icon_no_photo;

    private static final String TAG = "ContactPhotoLoader";

    private static final String LOADER_THREAD_NAME = "ContactPhotoLoader";

    /** 
     * Cache of avatar bitmaps keyed by conversation id, limited to 15 MB.
     */
    private static final LruCache<Long, BitmapHolder> mBitmapCache = new LruCache<Long, BitmapHolder>(1024 * 1024 * 15) {
        // Size is the bitmap's byte count, so the 15 MB limit is in bytes and an entry without a
        // bitmap counts as zero.
        @Override
        protected int sizeOf(Long key, BitmapHolder value) {
            return value.sizeOf();
        }

    };

    /**
     * Latest conversation requested per view; a concurrent map because the loader thread reads its
     * values while the main thread adds and removes entries.
     */
    private final ConcurrentHashMap<ImageView, Conversation> mPendingRequests = new ConcurrentHashMap<ImageView, Conversation>();

    /**
     * Bound to the looper of the thread that constructs this loader, with this object as its
     * callback.
     */
    protected final Handler mMainThreadHandler = new Handler(this);

    protected final Context mContext = EncoreApplication.getContext();

    /**
     * Coalesces requestLoading calls so at most one MESSAGE_REQUEST_LOADING is queued at a time.
     */
    protected boolean mLoadingRequested;

    /**
     * While set, no loader pass starts, finished results are not applied to views, and cacheBitmap
     * discards decoded photos.
     */
    protected boolean mPaused;

    /**
     * Created lazily on the first loading request and dropped by stop.
     */
    private LoaderThread mLoaderThread;

    /**
     * Load a contact avatar photo for the given view. Visual side effects will be applied to the view. 
     * If the photo is available in the cache it is shown at once, otherwise the request goes to the working thread.
     * @param view view which will display contact avatar photo
     * @param conversation conversation for lookup avatar by contact id or phone number
     */
    public void loadPhoto(ImageView view, Conversation conversation) {
        // The conversation id tag lets loadCachedPhoto compare the view with the conversation
        // being loaded.
        view.setTag(conversation.conversationId);
        final boolean loaded = loadCachedPhoto(view, conversation);
        if (loaded) {
            // A cache hit also drops any older pending request for this view, so a later pass
            // cannot overwrite the image with another conversation's photo.
            mPendingRequests.remove(view);
        } else {
            mPendingRequests.put(view, conversation);
            if (!mPaused) {
                // Send a request to start loading photos
                requestLoading();
            }
        }
    }
    
    /**
     * Drops the cached avatar of the conversation and loads it again.
     *
     * @param view contact avatar view
     * @param conversation conversation for lookup avatar by contact id or phone number
     */
     public void reLoadPhoto(ImageView view, Conversation conversation) {
        Log.i(TAG, "reLoadPhoto conversationId=" + conversation.conversationId);
        
        // With the entry gone, loadCachedPhoto creates a fresh NEEDED holder and the photo is
        // fetched again.
        mBitmapCache.remove(conversation.conversationId);// remove this --> will be refetched.
        loadPhoto(view, conversation);
    }
    
    /**
     * Marks the cached avatar bitmap for the conversation id as needing to be loaded again.
     * @param conversationId conversation key of the cached bitmap
     */
    public void cleanPhoto(long conversationId) {
        Log.i(TAG, "cleanPhoto conversationId=" + conversationId);

        // A missing entry is recreated as a new holder whose state defaults to NEEDED (0); an
        // existing one keeps its bitmap but is marked NEEDED, so the next pass fetches it again
        // while loadCachedPhoto shows the default icon until then.
        final BitmapHolder holder = mBitmapCache.get(conversationId);
        
        if (holder == null)
            mBitmapCache.put(conversationId, new BitmapHolder());
        else  {
            Log.i(TAG, "set photo state to NEEDED conversationId=" + conversationId);
            holder.state = BitmapHolder.NEEDED;
        }
    }
     
    public Bitmap getCachedBitmap(long conversationID){
        Bitmap returnedValue = null;
      
        // Returns the stored bitmap whatever the holder's state, or null when there is no entry or
        // the entry has no photo.
        final BitmapHolder holder = mBitmapCache.get(conversationID);
        if (holder != null)
        returnedValue = holder.getBitmap();
       
        Log.i(TAG, "getCachedBitmap() - returned " + returnedValue + " for conversation id " + conversationID);
        
        return returnedValue;
   }
    
    /**
     * Returns true only for a LOADED entry; otherwise a missing entry is created, the view gets
     * the default icon and the entry is set to NEEDED, which also turns a LOADING entry back to
     * NEEDED, and false keeps the request pending.
     */
    private boolean loadCachedPhoto(ImageView view, Conversation conversation) {
        // Find the corresponding avatar cache entry holder

        boolean returnedValue = true;       
        // Update the view
        BitmapHolder holder = mBitmapCache.get(conversation.conversationId);
        
        if (holder == null) {
            holder = new BitmapHolder();
            mBitmapCache.put(conversation.conversationId, holder);
        } else if (holder.state == BitmapHolder.LOADED) {
        	
            Bitmap bitmap = holder.getBitmap();
            
            boolean viewBelongToConversation = ((Long)view.getTag()).longValue() == conversation.conversationId;
            Log.i(TAG, "avatar belongs to this conversation = " + viewBelongToConversation + " bitmap=" + bitmap); 

            if(bitmap == null && viewBelongToConversation){
                Log.i(TAG, "loadCachedPhoto removed update to default.");
            }
            
            // A LOADED entry with no bitmap, from no photo or a failed decode, leaves the view's
            // current image as it is and still counts as loaded.
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }

            return returnedValue;
        }

        view.setImageResource(mDefaultResourceId);
        holder.state = BitmapHolder.NEEDED;
        returnedValue = false;

        return returnedValue;
    }

    public void stop() {
    	// Pausing first means results from the quitting thread are neither cached nor applied; the
    	// pending map and the shared cache are then emptied.
    	pause();
    	
        if (mLoaderThread != null) {
            mLoaderThread.quit();
            mLoaderThread = null;
        }
        mPendingRequests.clear();
        mBitmapCache.evictAll();        
    }
    
    public void clear() {
        mPendingRequests.clear();
        // The cache is static, so this empties it for every loader instance; unlike stop, the
        // loader thread and pause flag are left as they are.
        mBitmapCache.evictAll();
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        // Applies whatever finished while paused; processLoadedImages also requests another pass
        // if some views remain pending.
        if (!mPendingRequests.isEmpty()) {
            processLoadedImages();
        }
    }

    protected void requestLoading() {
        if (!mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean returnedValue = false;
        switch (msg.what) {
        case MESSAGE_REQUEST_LOADING: {
            // Cleared first so a request made after this point queues a new message.
            mLoadingRequested = false;
            if (!mPaused) {
                // The thread is started before its first requestLoading, because that call needs
                // the thread's looper.
                if (mLoaderThread == null) {
                    mLoaderThread = getLoaderThread();
                    mLoaderThread.start();
                }

                mLoaderThread.requestLoading();
            }

            returnedValue = true;
            break;
        }
        case MESSAGE_PHOTOS_LOADED: {
            // While paused, results are not applied. Pending views wait until resume applies
            // them.
            if (!mPaused) {
                processLoadedImages();
            }

            returnedValue = true;
            break;
        }
        }
        
        return returnedValue;
    }

    /**
     * Overridable factory so a subclass can supply its own loader thread.
     */
    protected LoaderThread getLoaderThread() {
        return new LoaderThread();
    }

    /**
     * Processes requests on the main thread.
     */
    protected void processLoadedImages() {

        // Removal through the key-set iterator is allowed on the concurrent map; entries that are
        // not yet LOADED stay pending.
        Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext()) {
            final ImageView view = iterator.next();
            final Conversation conversation = mPendingRequests.get(view);        	
            final boolean loaded = loadCachedPhoto(view, conversation);           
            if (loaded) {
                iterator.remove();
            }

        }

        // Any view still pending triggers another loader pass, so passes continue while any view
        // waits.
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Loads photos in a background thread.
     */
    protected class LoaderThread extends HandlerThread implements Handler.Callback {
        private Handler mLoaderThreadHandler;

        public LoaderThread() {
            super(LOADER_THREAD_NAME);
        }
        
        /** Loader thread name, can be use for subclass loader thread. */
        protected LoaderThread( String loaderThreadName ) {
            super( loaderThreadName );
        }

        public void requestLoading() {
            // Created lazily on the loader thread's looper; HandlerThread.getLooper waits until
            // the started thread has prepared one.
            if (mLoaderThreadHandler == null) {
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }

            // Message content is ignored; each message runs one loadPhotosFromDatabase pass.
            mLoaderThreadHandler.sendEmptyMessage(0);
        }

        @Override
        public boolean handleMessage(Message msg) {
            boolean returnedValue = true;

            // The main thread is told only when the pass had at least one request, which avoids an
            // empty apply cycle.
            if (loadPhotosFromDatabase()) {
                mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
            }

            return returnedValue;
        }

        /**
         * Loads photos from the database.
         */
        protected boolean loadPhotosFromDatabase() {
        	boolean returnedValue = false;
        	
            // Claims each NEEDED entry by marking it LOADING, so a second pass does not pick the
            // same conversation meanwhile.
            final  ArrayList<Conversation> conversationsAvatarRequests = getPendingRequests();
            
            if (!conversationsAvatarRequests.isEmpty()) {
                returnedValue = true;

                for (Conversation conversation:conversationsAvatarRequests){ 
                    String photoLookup = ContactUtils.getAvatarContactLookup(conversation);
                    InputStream in = ContactUtils.openContactPhotoByContact(mContext.getContentResolver(), photoLookup);
                    if(in == null)
                    {
                        // No photo stream is cached as LOADED with no bitmap, so the view keeps
                        // the default icon and is not requested again.
                        cacheBitmap(conversation.conversationId, null);
                    }
                    else {
                        try {
                            byte[] data = new byte[in.available()];                       
                            in.read(data);
                            cacheBitmap(conversation.conversationId, data);
                            conversationsAvatarRequests.remove(Long.valueOf(conversation.conversationId));
                        } catch (IOException e) {
                            Log.e(TAG, e);
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                Log.e(TAG, e);
                            }
                        }
                    }
                }
            }
            
            return returnedValue;
        }
    }
    
    /**
     * In order to keep track of  photo is retriving state
     *
     */
    private static class BitmapHolder {
        /**
         * A holder starts at NEEDED because int fields default to 0, becomes LOADING once claimed
         * by getPendingRequests, and is replaced by a LOADED holder in cacheBitmap.
         */
        static final int NEEDED = 0;

        static final int LOADING = 1;

        static final int LOADED = 2;

        int state;

        /**
         * LruCache needs an entry's size to stay constant while cached, so it is computed once in
         * setBitmap rather than read from the bitmap on demand.
         */
        private int _sizeOf = 0;
        private Bitmap _bitmap;

        void setBitmap(Bitmap bitmap) {
            _bitmap = bitmap;
            _sizeOf = calcSize();
        }
        
        private int calcSize() {
            int size = 0;
            if (_bitmap != null) {
                size = _bitmap.getByteCount();
            }
            return size;
        }

        int sizeOf() {
            return _sizeOf;
        }

        Bitmap getBitmap() {
            return _bitmap;
        }
    }

    /**
     * Adds bitmap for a photo to a cache.
     */
    private void cacheBitmap(long conversation_id, byte[] data) {
        // While paused the decoded result is discarded instead of cached.
        if (!mPaused) {

            // A new holder replaces the old one rather than updating it, so LruCache records the
            // entry's new size.
            final BitmapHolder holder = new BitmapHolder();
            holder.state = BitmapHolder.LOADED;
            if (data != null) {
                try {
                	
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,null);            
                    holder.setBitmap(bitmap);
                } catch (OutOfMemoryError e) {
                    Log.i(TAG, "out of memory exception on bitmap decoding");
                }

            }

            mBitmapCache.put(conversation_id, holder);
        }
    }

    private ArrayList<Conversation> getPendingRequests() {
        final ArrayList<Conversation> conversationsAvaterToLoad = new ArrayList<Conversation>();
        
        // Build a list of conversations whose avatars have not yet been
        // loaded.
        for (Conversation conversation:mPendingRequests.values()) {

            // Only pending conversations whose cache entry is NEEDED are returned; a conversation
            // whose entry was evicted is skipped.
            final BitmapHolder holder = mBitmapCache.get(conversation.conversationId);
            if (holder != null && holder.state == BitmapHolder.NEEDED) {
                holder.state = BitmapHolder.LOADING;
                conversationsAvaterToLoad.add(conversation);
            }

        }

        return conversationsAvaterToLoad;

    }
}
