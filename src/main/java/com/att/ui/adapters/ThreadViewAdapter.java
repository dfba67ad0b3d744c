/*
 * Shows the messages of a conversation thread as bubble views from a cursor. getView moves the
 * cursor to the row, then builds a pooled IUMessageBubbleModel from the message and its rich
 * attachments. The message is extracted by the DataProvider and kept in an LruCache keyed by
 * position, and that cache is emptied whenever the cursor is swapped or changed. The model goes to
 * the current view provider, which is an edit or a normal provider depending on edit mode, and is
 * recycled afterwards. Switching modes replaces the provider but carries over its audio player
 * models so inline players keep their state.
 */
package com.att.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.support.v4.util.LruCache;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.att.android.mobile.attmessages.R;
import com.att.appservices.interfaces.DraftManager;
import com.att.appservices.interfaces.FormattedNameCache;
import com.att.appservices.interfaces.RichAttachmentsInMemoryLoader;
import com.att.encore.views.BubbleViewProvider;
import com.att.encore.views.EditBubbleViewProvider;
import com.att.logger.Log;
import com.att.ui.data.RichAttachment;
import com.att.ui.media.InlinePlayerModel;
import com.att.ui.model.ConversationManager;
import com.att.ui.screen.ConversationThreadScreen;
import com.att.uinbox.messagetypes.IUMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

/**
 * An adapter that uses different bubble views for messages of a thread.
 */
public class ThreadViewAdapter extends CursorAdapter {
	private static final String TAG = ThreadViewAdapter.class.getSimpleName();

    /**
     * Id of the message just sent. getAnimationForMessage resets it to -1 on its first match, so
     * the new-message animation plays only once; it starts at 0.
     */
    private long mNewMessageSentId;
	
	// LruCache to hold items data
	private final LruCache<Integer, IUMessage> mMessagesCache = new LruCache<Integer, IUMessage>(260);

    /**
     * Turns the cursor's current row into an IUMessage in getItemAt. While it is null, uncached
     * positions yield null messages.
     */
    private DataProvider<IUMessage> mDataProvider;
	
	/**
	 * Holds either a BubbleViewProvider or an EditBubbleViewProvider, and is replaced by
	 * setEditMode and keepEditMode.
	 */
	private BubbleViewProvider mViewProvider;
	
	// Items that have been animated already, to prevent repeating the animation when view is recycled
    private final HashSet<Long> mAnimatedItems = new HashSet<Long>();

    /**
     * Queried by message id in getModelAt to attach each message's rich attachments to its model.
     */
    private RichAttachmentsInMemoryLoader mRichAttachmentsInMemoryLoader;
	
	private ConversationThreadScreen screen;
	private ConversationManager manager;
	private Context context;
	private FormattedNameCache senderNameCache;
	private boolean editMode;

    /**
     * Passes a null cursor with auto-requery off to CursorAdapter, so no rows are shown until
     * changeCursor or swapCursor supplies one. Only the normal provider also receives the screen's
     * DraftManager.
     */
    public ThreadViewAdapter(
            ConversationThreadScreen screen,
            ListView lv,
            ConversationManager manager,
            boolean editMode,
            RichAttachmentsInMemoryLoader richAttachmentsManager,
            FormattedNameCache senderNameCache) {
        super(screen, null, false);

        mRichAttachmentsInMemoryLoader = richAttachmentsManager;
        
        context = screen;
        this.screen = screen;
        this.manager = manager;
        this.senderNameCache = senderNameCache;
        this.editMode = editMode;

        if(editMode){
            mViewProvider = new EditBubbleViewProvider(context, this.manager, this, this.screen, senderNameCache);
        }
        else{
            mViewProvider = new BubbleViewProvider(context, this.manager, this, screen, screen.getAppService(DraftManager.class), senderNameCache);
        }
    }
    
    /**
     * Does nothing when edit already equals the current mode. editMode is updated only after the
     * new provider is in place and the list has been notified.
     */
    public void setEditMode(boolean edit, ListView lv){
    	
    	if(edit != editMode){ 
    		// Setting the adapter again makes the ListView drop its recycled views, so views built
    		// by the old provider are not handed back for reuse.
    		lv.setAdapter(this);
    		
    		// Get models from previous view provider
    		HashMap<Long, InlinePlayerModel> audioModels = null;
    	    if(mViewProvider != null) {
                audioModels = mViewProvider.getAudioModels();
            }
	    	if(edit){
	            mViewProvider = new EditBubbleViewProvider(context, manager, this, screen, senderNameCache);
	
	            // Set models to new view provider
	            if(audioModels != null) {
                    mViewProvider.setAudioModels(audioModels);
                }
	        }
	        else{
	            mViewProvider = new BubbleViewProvider(context, manager, this, screen, screen.getAppService(DraftManager.class), senderNameCache);
	
	            // Set models to new view provider
	            if(audioModels != null) {
                    mViewProvider.setAudioModels(audioModels);
                }
	        }

			notifyDataSetChanged();

	        editMode = edit;
    	}
    }

    /**
     * Forces a change of edit mode
     * @param editMode True to turn it on
     */
    public void keepEditMode(boolean editMode){

        // Get models from previous view provider
        HashMap<Long, InlinePlayerModel> audioModels = null;
        if(mViewProvider != null) {
            audioModels = mViewProvider.getAudioModels();
        }
        if(editMode){
            mViewProvider = new EditBubbleViewProvider(context, manager, this, screen, senderNameCache);

            // Set models to new view provider
            if(audioModels != null) {
                mViewProvider.setAudioModels(audioModels);
            }
        }
        else{
            mViewProvider = new BubbleViewProvider(context, manager, this, screen, screen.getAppService(DraftManager.class), senderNameCache);

            // Set models to new view provider
            if(audioModels != null) {
                mViewProvider.setAudioModels(audioModels);
            }
        }

        notifyDataSetChanged();

        this.editMode = editMode;
    }

    public boolean getEditMode(){
    	return editMode;
    }
    
    public BubbleViewProvider getProvider(){
    	return mViewProvider;
    }

    @Override
    public int getViewTypeCount() {
            return mViewProvider.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Falls back to CursorAdapter's view type and logs an error when the message could not be
        // extracted. The pooled model is recycled before returning.
        IUMessageBubbleModel model = getModelAt(position);
        int itemViewType;
        if (model.getIUMessage() != null) {
            itemViewType = mViewProvider.getViewItemType(model);
        } else {
            itemViewType = super.getItemViewType(position);
            Log.e(TAG, "getItemAt() returned null in getItemViewType()");
        }
        model.recycle();
        return itemViewType;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View view2;
        // mDataValid and mCursor belong to CursorAdapter. Moving the cursor here is kept, because
        // getItemAt restores the cursor position after any lookup of its own.
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        
        IUMessageBubbleModel model = getModelAt(position);
            
        // Get the type of the bubble and call the correct view provider
        view2 = mViewProvider.getView(model, position, view);

        // Animate bubbles only the first time they are shown
        final long itemId = model.getIUMessage().getId();
        // Ids are remembered for the life of the adapter, so a recycled view showing an already
        // seen message gets its animation cleared instead of replaying it.
        if (!mAnimatedItems.contains(itemId)) {
            final Animation a = getAnimationForMessage(itemId);
            view2.setAnimation(a);
            mAnimatedItems.add(itemId);
        } else {
            view2.setAnimation(null);
        }

        // Runs on every getView and refreshes the buttons of all audio models, not only the one
        // just bound.
        invalidatePlayButtons();

        // Recycle model
        model.recycle();
        
        return view2;
    }
    
    /**
     * Play buttons are enabled only when the screen reports no call in progress.
     */
    public void invalidatePlayButtons() {
        if (mViewProvider != null) {
            Set<Long> keys = mViewProvider.getAudioModels().keySet();
            for (Long id : keys) {
                InlinePlayerModel model = mViewProvider.getAudioModels().get(id);
                model.invalidatePlayerButtons(!screen.isCurrentlyOnCall());
            }
        }
        Log.d(TAG, "invalidatePlayButtons, mInCall = " + screen.mInCall);
    }

    // Get the correct animation for this message
    private Animation getAnimationForMessage(long messageId) {
        Animation newMsgAnimation;
        // For example, after setNewMessageSent(42) the first bubble with id 42 gets the 200 ms
        // new-message animation. Every later message, including 42 if it is shown again, gets the
        // 150 ms animation.
        if (messageId == mNewMessageSentId) {
            // This is the newly sent message
            // clear the new message field
            mNewMessageSentId = -1;
            
            newMsgAnimation = AnimationUtils.loadAnimation(context, R.anim.new_message_bubble_animation);
            newMsgAnimation.setDuration(200);
        } else {
            // this is not the new message but an existing one
            newMsgAnimation = AnimationUtils.loadAnimation(context, R.anim.bubbles_animation);
            newMsgAnimation.setDuration(150);
        }

        return newMsgAnimation;
    }

    public void setNewMessageSent(long msgId) {
        mNewMessageSentId = msgId;
    }

    /**
     * Left empty because getView is overridden and builds views through the view provider, so
     * CursorAdapter never calls this or newView.
     */
    @Override
    public void bindView(View view, Context ctx, Cursor cursor) {
    }

    @Override
    public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        return null;
    }

    /**
     * Returns null when there is no cursor, when position is at or past the row count, when no
     * data provider is set, or when extraction throws. The finally block moves the cursor back to
     * where it was, so a caller such as getView keeps its own cursor position.
     */
    public IUMessage getItemAt(int position) {
        IUMessage val = null;
        if (mCursor != null && position < mCursor.getCount()) {

            // Keys are positions, so entries are valid only for the current cursor. With
            // LruCache's default size of one per entry, at most 260 messages are kept.
            val = mMessagesCache.get(Integer.valueOf(position));
            if (val == null) {
                int oldPosition = mCursor.getPosition();
                try {
                    if (mDataProvider != null) {
                        mCursor.moveToPosition(position);
                        val = mDataProvider.extractData(mCursor);
                        mMessagesCache.put(Integer.valueOf(position), val);
                    }
                } catch (CursorIndexOutOfBoundsException e) {
                    Log.w(TAG, "getItem() were given an invalid position " + position + " returning null");
                } catch (Exception e) {
                    Log.e(TAG, e);
                } finally {
                    mCursor.moveToPosition(oldPosition);
                }
            }
        }
        return val;
    }

    /**
     * Returns null when the position is out of range. Otherwise it returns a model from the pool
     * even if the message is null, in which case attachments are not looked up. Callers must call
     * recycle() on the result.
     */
    public IUMessageBubbleModel getModelAt(int position) {
        IUMessageBubbleModel item = null;
        if (mCursor != null && position < mCursor.getCount()) {
            IUMessage msg = getItemAt(position);
            item = IUMessageBubbleModel.obtain(
                    msg,
                    msg != null ? mRichAttachmentsInMemoryLoader.getRichAttachment(msg.getId()) : null,
                    this);
        }
        return item;
    }
    
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Log.i(TAG, "cursor has been swapped");
        // Positions in a new cursor may point at different rows, so cached messages are dropped
        // before the swap.
        mMessagesCache.evictAll();
        return super.swapCursor(newCursor);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        Log.i(TAG, "cursor has been changed");
        mMessagesCache.evictAll();
        super.changeCursor(cursor);
    }

    public void setDataProvider(DataProvider<IUMessage> provider) {
        mDataProvider = provider;
    }

    public void clearProviderData() {
        if (mDataProvider != null) {
            mDataProvider.clearChachedData();
        }
    }

    public void clearCachedViews() {
        if (mViewProvider != null) {
            mViewProvider.clearCachedViews();
        }
    }

    /**
     * Models are pooled in one static stack shared by every adapter. obtain pops a model or
     * creates one, and recycle clears its references and pushes it back. Both are synchronized on
     * the class. The attachments array is copied on obtain, set and get, so outside code never
     * holds the model's own array. A model must not be used after recycle, since the next obtain
     * may return it.
     */
    public static class IUMessageBubbleModel {

        private static Stack<IUMessageBubbleModel> sStack = new Stack<>();

        private IUMessage msg;
        private RichAttachment[] msgAttachments;
        private BaseAdapter adapter;

        private IUMessageBubbleModel() {}

        public synchronized static IUMessageBubbleModel obtain(IUMessage msg,
                                                               RichAttachment[] richAttachments,
                                                               BaseAdapter adapter) {
            IUMessageBubbleModel model;

            if (sStack.isEmpty()) {
                model = new IUMessageBubbleModel();
            } else {
                model = sStack.pop();
            }

            model.msg = msg;
            model.msgAttachments = richAttachments != null ? richAttachments.clone() : null;
            model.adapter = adapter;

            return model;
        }

        public synchronized static void recycle(IUMessageBubbleModel model) {
            model.msg = null;   // Avoid keeping a reference here
            model.msgAttachments = null;
            model.adapter = null;
            sStack.push(model);
        }

        public void recycle() {
            recycle(this);
        }

        public IUMessage getIUMessage() {
            return msg;
        }

        public RichAttachment[] getMsgAttachments() {
            return msgAttachments != null ? msgAttachments.clone() : null;
        }

        public void setMsgAttachments(RichAttachment[] msgAttachments) {
            this.msgAttachments = msgAttachments.clone();
        }

        public BaseAdapter getAdapter() {
            return adapter;
        }
    }
}
