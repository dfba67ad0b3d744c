package com.att.ui.utils;

import a_vcard.android.text.TextUtils;

import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.att.android.mobile.attmessages.R;
import com.att.encore.views.SpeakerListenerButton;
import com.att.logger.Log;
import com.att.ui.data.Attachment;
import com.att.ui.media.InlinePlayerModel;
import com.att.ui.media.PlayerTagData;
import com.att.ui.media.PlayerUIInterface;
import com.att.ui.model.MessageManager;
import com.att.ui.screen.ConversationListScreen;
import com.att.uinbox.db.MBox;
import com.google.android.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Loads conversation attachment icons in a background thread and cache them. Also it can load some data essential for
 * attachments tracking (e.g. AttachmentURIData) and cache it for future usage. As a postloading action it passes
 * the player reference to the {@link ConversationListScreen}.
 */
public class ConversationIconLoader extends ContactPhotoLoader
{
    /**
     * Attachment type codes, compared against the value returned by Utils.getAttachmentType. No
     * constant uses the value 2.
     */
    private static final String TAG = ConversationIconLoader.class.getSimpleName();

    private static final String LOADER_THREAD_NAME = "ConversationIconLoader";

    private static final int ATTACH_TYPE_NONE = 0;

    private static final int ATTACH_TYPE_IMAGE = 1;

    private static final int ATTACH_TYPE_AUDIO = 3;

    private static final int ATTACH_TYPE_VIDEO = 4;

    private static final int ATTACH_TYPE_SLIDESHOW = 5;

    private static final int ATTACH_TYPE_CONTACT_CARD = 6;

    private static final int ATTACH_TYPE_CALENDAR_EVENT = 7;

    private static final int ATTACH_TYPE_LOCATION = 8;

    private static final int ATTACH_TYPE_MULTIPLE = 9;

    /**
     * The given size of the pending request stack of the AttachmentURIData loading process while paused.
     * Beyond it the oldest request is dropped, so the queue does not keep growing while the list is scrolled.
     */
    protected static final int MAX_PAUSED_REQUEST_STUCK_SIZE = 10;

    /**
     * Any other message code goes to super.handleMessage, so this value must not clash with a code
     * the base class handles.
     */
    protected static final int MESSAGE_PLAYER_TAG_DATA_LOADED = 3;

    /**
     * The pending icon requests, mapped to their message ids
     */
    private final ConcurrentHashMap<ViewsHolder, Long> mPendingRequests = new ConcurrentHashMap<ViewsHolder, Long>();

    /**
     * The pending requests of the third level of loading which is aimed to be loading of some data essential for
     * attachments tracking (e.g. AttachmentURIData)
     */
    private final ConcurrentLinkedQueue<AttachmentURIDataHolder> mAttachmentURIPendingRequest =
            new ConcurrentLinkedQueue<AttachmentURIDataHolder>();

    /**
     * The cache of the currently loaded icons
     */
    private final ConcurrentHashMap<Long, IconHolder> mIconCache = new ConcurrentHashMap<Long, IconHolder>();

    /**
     * The cache of the currently loaded attachment uris by message id
     */
    private final ConcurrentHashMap<Long, String> mAttachmentURIMapCache = new ConcurrentHashMap<Long, String>();

    private ConversationListScreen mActivity;

    public ConversationIconLoader(ConversationListScreen activity)
    {
        mActivity = activity;
    }

    /**
     * A negative message id is ignored. The view keeps whatever icon and text it already shows.
     */
    public void loadIcon(ImageView imageView, int position, TextView contentDescription, long msgId)
    {
        if (msgId >= 0)
        {
            ViewsHolder key = new ViewsHolder();
            key.imageView = imageView;
            key.textView = contentDescription;
            key.position = position;
            // The position is stored as the view's tag. loadCachedPhoto checks it, so a recycled
            // view only gets the icon for the row it shows now.
            imageView.setTag(position);
            boolean loaded = loadCachedPhoto(key, msgId);
            if (loaded)
            {
                mPendingRequests.remove(key);
                key.clear();
            }
            else
            {
                // The holder is new on every call, so each call adds a separate entry, even for
                // the same view.
                mPendingRequests.put(key, msgId);
                if (!mPaused)
                {
                    // Send a request to start loading photos
                    requestLoading();
                }
            }
        }
    }

    public void loadPlayerTagData(long conversationId, long messageId, InlinePlayerModel model, SeekBar seekBar,
            Button playButton, Button inlineButton, SpeakerListenerButton speakerButton,
            PlayerUIInterface playerUiInterface, ViewAnimator viewAnimator, boolean is_new)
    {
        if (messageId >= 0)
        {
            AttachmentURIDataHolder key =
                    new AttachmentURIDataHolder(conversationId, messageId, model, seekBar, playButton, inlineButton,
                            speakerButton, playerUiInterface, viewAnimator, is_new);
            boolean loaded = loadAttachmentUriData(key);

            if(!loaded)
            {
                Log.i(TAG, "Loading data for message id " + messageId + " conversation id " + conversationId
                        + " in the background");
                // The animator goes back to its first child while the URI loads.
                // createPlayerTagData switches it again once data is present.
                viewAnimator.setDisplayedChild(0);

                // Trimming happens only while paused. An entry is dropped only when the queue
                // already has more than 10. For example, with 11 queued, one is polled and one
                // added, so the paused queue settles at 11 entries.
                if (mPaused && mAttachmentURIPendingRequest.size() > MAX_PAUSED_REQUEST_STUCK_SIZE)
                {
                    // remove the oldest item
                    mAttachmentURIPendingRequest.poll();
                }

                // add the latest item
                mAttachmentURIPendingRequest.add(key);

                if (!mPaused)
                {
                    // Send a request to start loading photos
                    requestLoading();
                }
            }
            else
            {
                Log.i(TAG, "Load data for message id " + messageId + " conversation id " + conversationId
                        + " from cache");

            }
        }
    }

    @Override
    public void resume()
    {
        // Icons cached before the pause are shown here, and loading restarts if either queue still
        // has entries. Requests queued while paused did not trigger it.
        mPaused = false;
        if (!mPendingRequests.isEmpty())
        {
            processLoadedImages();
        }
        if (!mAttachmentURIPendingRequest.isEmpty())
        {
            requestLoading();
        }
    }

    @Override
    public void stop()
    {
        // The URI queue and URI cache are cleared here. Cached icons are not cleared here, but any
        // URI must be loaded again after a stop.
        super.stop();
        mAttachmentURIPendingRequest.clear();
        mAttachmentURIMapCache.clear();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        boolean result = true;
        switch (msg.what)
        {
            case MESSAGE_PLAYER_TAG_DATA_LOADED:
            {
                // While paused, the notice is dropped. resume() calls requestLoading again if the
                // URI queue still has entries.
                if (!mPaused)
                {
                    // Process loaded tagging data, if not paused.
                    processLoadedLastAttachmentURI();
                }
                break;
            }
            default:
                result = super.handleMessage(msg);
                break;
        }
        return result;
    }

    @Override
    protected void processLoadedImages()
    {
        // Re-obtain the set of pending requests.
        // Requests may have been added or removed during the load phase.
        for (final Iterator<ViewsHolder> iterator = mPendingRequests.keySet().iterator(); iterator.hasNext();)
        {

            ViewsHolder holder = iterator.next();
            long msgId = mPendingRequests.get(holder);
            boolean loaded = loadCachedPhoto(holder, msgId);

            if (loaded)
            {
                iterator.remove();
            }

        }

        // Loading keeps being requested until every pending holder has found a LOADED cache entry.
        if (!mPendingRequests.isEmpty())
        {
            // Some items are not loaded yet. Request loading again
            requestLoading();
        }
    }

    protected void processLoadedLastAttachmentURI()
    {
        // Re-obtain the set of pending requests.
        // Requests may have been added or removed during the load phase.
        for (final Iterator<AttachmentURIDataHolder> iterator = mAttachmentURIPendingRequest.iterator(); iterator
                .hasNext();)
        {
            AttachmentURIDataHolder attachment = iterator.next();
            // An entry stays queued until a non-empty URI is cached for its message id. A message
            // with no URI is therefore asked for again on each pass.
            boolean loaded = loadAttachmentUriData(attachment);

            if (loaded)
            {
                iterator.remove();
            }

        }
        // This repeats the load while any URI request is still waiting.
        if (!mAttachmentURIPendingRequest.isEmpty())
        {
            // Some items are not loaded yet. Request loading again
            requestLoading();
        }
    }

    /**
     * Thread to load icons from db
     */
    private class IconLoaderThread extends LoaderThread
    {

        private final ArrayList<Long> mMsgIds = Lists.newArrayList();

        private final ArrayList<Long> mAttachmentsMsgIds = Lists.newArrayList();

        public IconLoaderThread()
        {
            super(LOADER_THREAD_NAME);
        }

        @Override
        public boolean handleMessage(Message msg)
        {
            super.handleMessage(msg);
            boolean loaded = loadLastAttachmentURI();
            if (loaded)
            {
                // Sent only when at least one message id was queried, even if none produced a URI.
                mMainThreadHandler.sendEmptyMessage(MESSAGE_PLAYER_TAG_DATA_LOADED);
            }

            return true;
        }

        @Override
        protected boolean loadPhotosFromDatabase()
        {
            boolean result = false;
            // Obtain photo IDs that need to be loaded
            obtainPhotoIdsToLoad(mMsgIds);
            int count = mMsgIds.size();
            if (count != 0)
            {
                result = true;
                @SuppressWarnings("unchecked")
                ArrayList<Long> tmpPhoneIds = (ArrayList<Long>) mMsgIds.clone();
                for (int i = 0; i < count; i++)
                {
                    Long msgId = tmpPhoneIds.get(i);

                    MutableInteger attachmentCount = new MutableInteger(0);
                    Attachment[] attachments = MessageManager.getMessageAttachments(msgId);
                    int attachmentType = ATTACH_TYPE_NONE;

                    // A message with no attachments is cached as ATTACH_TYPE_NONE with count 0, so
                    // it counts as LOADED and is not queried again.
                    if (attachments == null)
                    {
                        // no attachment, just cache it so we don't try loading it again
                        cacheIcon(msgId, attachmentType, 0);
                    }
                    else
                    {
                        // determine attachment type and count, then cache them
                        attachmentType = Utils.getAttachmentType(attachments, attachmentCount);
                        cacheIcon(msgId, attachmentType, attachmentCount.value);
                    }

                    // msgId is a Long, so this calls remove(Object) and removes by value, not by
                    // index.
                    mMsgIds.remove(msgId);

                }

            }

            return result;
        }

        /**
         * Loads the attachment URI for the latest attachment from DB
         *
         * @return true if any message id was processed
         */
        private boolean loadLastAttachmentURI()
        {

            // Every queued holder adds its id, including holders already handled and duplicates
            // for the same message.
            obtainPhotoIdsToLoad(mAttachmentsMsgIds, mAttachmentURIPendingRequest.iterator());
            int count = mAttachmentsMsgIds.size();
            boolean result = false;
            if (count != 0)
            {
                result = true;
                @SuppressWarnings("unchecked")
                ArrayList<Long> tmpPhoneIds = (ArrayList<Long>) mAttachmentsMsgIds.clone();
                for (int i = 0; i < count; i++)
                {
                    Long msgId = tmpPhoneIds.get(i);

                    String mediaAttachment =
                            MBox.getInstance().getLastAttachmentURIForMessageId(msgId);

                    // A null URI is not cached, so that holder stays queued.
                    cacheAttachmentURIData(msgId, mediaAttachment);

                    mAttachmentsMsgIds.remove(msgId);

                }

            }

            return result;
        }
    }

    /**
     * Cache a message id and the icon.
     *
     * @param msgId message id.
     */
    private void cacheIcon(long msgId, int attachmentType, int attachmentCount)
    {
        // While paused, nothing is stored. The cache entry stays in LOADING until loadCachedPhoto
        // sees it again and sets it back to NEEDED, so it is retried.
        if (!mPaused)
        {
            IconHolder holder = new IconHolder();

            holder.state = IconHolder.LOADED;
            holder.attachmentType = attachmentType;
            holder.attachmentCount = attachmentCount;
            mIconCache.put(msgId, holder);
        }
    }

    /**
     * Caches the attachment uri for message id. Will do it only if not paused and the uri is not null
     *
     * @param msgId
     * @param mediaAttachment
     */
    private void cacheAttachmentURIData(long msgId, String mediaAttachment)
    {
        if (!mPaused && mediaAttachment != null)
        {
            Log.i(TAG, "MSG id = " + msgId + "cached with " + mediaAttachment);
            mAttachmentURIMapCache.put(msgId, mediaAttachment);
        }
    }

    /**
     * Obtains the list of message ids that need to be loaded. Items that are marked as needed are marked as
     * loading.
     *
     * @param results the list of msg ids to load.
     */
    private void obtainPhotoIdsToLoad(ArrayList<Long> results)
    {
        results.clear();

        /*
         * Since the call is made from the loader thread, the map could be changing during the iteration. That's not
         * really a problem:
         * ConcurrentHashMap will allow those changes to happen without throwing exceptions. Since we may miss some
         * requests in the
         * superweird edge case, we'll simply poll again later so its' not a big deal.
         */
        final Iterator<Long> iterator = mPendingRequests.values().iterator();
        while (iterator.hasNext())
        {
            Long id = iterator.next();
            final IconHolder holder = mIconCache.get(id);
            // Only NEEDED entries are taken, and each is moved to LOADING at once. If several
            // views wait on one message id, that id goes into results only once.
            if (holder != null && holder.state == IconHolder.NEEDED)
            {
                holder.state = IconHolder.LOADING;
                results.add(id);
            }
        }
    }

    /**
     * Obtains the list of message ids of the given pending attachment requests.
     *
     * @param results the list of msg ids to load.
     */
    private void obtainPhotoIdsToLoad(ArrayList<Long> results, final Iterator<AttachmentURIDataHolder> iterator)
    {
        results.clear();

        /*
         * Since the call is made from the loader thread, the queue could be changing during the iteration. That's not
         * really a problem:
         * ConcurrentLinkedQueue will allow those changes to happen without throwing exceptions. Since we may miss some
         * requests in the
         * superweird edge case, we'll simply poll again later so its' not a big deal.
         */

        while (iterator.hasNext())
        {
            AttachmentURIDataHolder holder = iterator.next();
            results.add(holder.messageId);
        }
    }

    private boolean loadCachedPhoto(ViewsHolder viewHolder, long msgId)
    {
        boolean result = false;
        IconHolder holder = mIconCache.get(msgId);
        // The first request for an id creates a NEEDED entry and reports it as not loaded. The
        // loader thread picks it up later.
        if (holder == null)
        {
            holder = new IconHolder();
            mIconCache.put(msgId, holder);
        }
        else if (holder.state == IconHolder.LOADED)
        {
            Integer positionTag = (Integer) viewHolder.imageView.getTag();
            // The Integer tag is unboxed for the comparison. When the view now shows another row,
            // it is left alone, but the request still counts as done.
            if(positionTag == viewHolder.position)
            {
                setIcon(holder.attachmentType, viewHolder.imageView);
                // Alternate text is only written into an empty text view, so existing text is not
                // replaced.
                if (holder.attachmentCount > 0 && TextUtils.isEmpty(viewHolder.textView.getText()))
                {
                    setMmsAlternateText(viewHolder.textView, holder.attachmentCount, holder.attachmentType);
                }
            }
            return true;
        }

        // Not loaded - the caller will skip it. We'll start it loading later.
        holder.state = IconHolder.NEEDED;
        return result;
    }

    private boolean loadAttachmentUriData(AttachmentURIDataHolder holder)
    {
        String attachmentUri = mAttachmentURIMapCache.get(holder.messageId);

        boolean result = createPlayerTagData(attachmentUri,holder);

        return result;
    }

    /**
     * Returns false when the holder is null or no non-empty URI is cached. The caller then keeps
     * the request queued.
     */
    private boolean createPlayerTagData(final String attachmentUri, AttachmentURIDataHolder data)
    {
        boolean result = false;
        if (data == null)
        {
            Log.i(TAG, "loadAttachmentUriData : No AttachmentURIDataHolder");
        }
        else if(TextUtils.isEmpty(attachmentUri))
        {
            Log.i(TAG, "loadAttachmentUriData : No attachment URI given for message id = " + data.messageId);
        }
        else
        {
            // Setup the player tag data
            // This will provide the player all the information for interacting with the UI.
            PlayerTagData playerData = new PlayerTagData(mActivity);
            playerData.msgId = data.messageId;
            playerData.mMediaUri = attachmentUri;
            playerData.mSeekBar = data.seekBar;
            playerData.setMainButton(data.playButton);
            playerData.setSecondaryButton(data.inlineButton);
            playerData.setSpeakerButton(data.speakerButton);
            playerData.mViewFlipper = data.playerUiInterface;
            playerData.mViewSwitcher = data.viewAnimator;
            playerData.newMessage = data.isNew;

            if (data.model == null)
            {
                data.model = new InlinePlayerModel(playerData);
            }
            else
            {
                // check UI data
                PlayerTagData ptd = data.model.getUI_Data();

                // An existing model is reused only if it already plays the same URI. In every
                // other case it is replaced by a new model, and the old playback state is dropped.
                if (ptd != null && ptd.mMediaUri.equals(attachmentUri))
                {
                    Log.i(TAG, "assigning player data for already existing player with URI " + attachmentUri);
                    data.model.assignPlayerTagData(playerData);
                }
                else
                {
                    data.model = new InlinePlayerModel(playerData);
                }
            }

            // A model with a non-zero position is mid-playback, so the player view is shown. At
            // position 0 the message view is shown.
            if (data.model.getCurrentPosition() != 0)
            {
                playerData.switchViewToPlayer();
            }
            else
            {
                playerData.switchViewToMessage();
            }

            if (mActivity != null)
            {
                mActivity.setPlayerReference(data.conversationId, playerData.msgId, data.model, data.speakerButton);
            }

            // The UI is refreshed only after the activity holds the model reference.
            data.model.updateUI();
            playerData.drawButtonBackground(data.model.isPlaying());

            result = true;
        }
        return result;
    }

    @Override
    protected LoaderThread getLoaderThread()
    {
        return new IconLoaderThread();
    }

    private static class IconHolder
    {

        private static final int NEEDED = 0;

        private static final int LOADING = 1;

        private static final int LOADED = 2;

        int state;

        int attachmentType;

        int attachmentCount;

    }

    private static class AttachmentURIDataHolder
    {
        long conversationId;

        long messageId;

        InlinePlayerModel model;

        SeekBar seekBar;

        Button playButton;

        Button inlineButton;

        SpeakerListenerButton speakerButton;

        PlayerUIInterface playerUiInterface;

        ViewAnimator viewAnimator;

        boolean isNew;

        AttachmentURIDataHolder(long conversationId, long messageId, InlinePlayerModel model, SeekBar seekBar,
                Button playButton, Button inlineButton, SpeakerListenerButton speakerButton,
                PlayerUIInterface playerUiInterface, ViewAnimator viewAnimator, boolean is_new)
        {
            this.conversationId = conversationId;
            this.messageId = messageId;
            this.model = model;
            this.seekBar = seekBar;
            this.playButton = playButton;
            this.inlineButton = inlineButton;
            this.speakerButton = speakerButton;
            this.playerUiInterface = playerUiInterface;
            this.viewAnimator = viewAnimator;
            this.isNew = is_new;
        }

        @Override
        public String toString()
        {
            String text = "AttachmentURIDataHolder : ";

            text += " messageId : " + messageId;
            text += " model : " + model;
            text += " seekBar : " + seekBar;
            text += " playButton : " + playButton;
            text += " inlineButton : " + inlineButton;
            text += " speakerButton : " + speakerButton;
            text += " playerUiInterface : " + playerUiInterface;
            text += " viewAnimator : " + viewAnimator;
            text += " isNew : " + isNew;

            return text;
        }

    }

    private static class ViewsHolder
    {
        ImageView imageView;

        int position;

        TextView textView;

        public void clear()
        {
            imageView = null;
            textView = null;
        }
    }

    /**
     * Sets the icon for the appropriate attachment.
     *
     * @param attachmentType the type of attachment for which to show an icon
     * @param attachmentIcon image view that will contain the icon
     */
    private void setIcon(int attachmentType, ImageView attachmentIcon)
    {
        // For ATTACH_TYPE_NONE the view is left as it is, visibility included.
        if (attachmentType != ATTACH_TYPE_NONE)
        {
            switch (attachmentType)
            {
                case ATTACH_TYPE_IMAGE:
                    attachmentIcon.setImageResource(R.drawable.icon_photo);
                    attachmentIcon.setContentDescription(mContext.getString(R.string.attachment_type_image_content_description));
                    break;
                case ATTACH_TYPE_AUDIO:
                    attachmentIcon.setImageResource(R.drawable.icon_audio);
                    attachmentIcon.setContentDescription(mContext.getString(R.string.attachment_type_audio_content_description));
                    break;
                case ATTACH_TYPE_VIDEO:
                    attachmentIcon.setImageResource(R.drawable.icon_video);
                    attachmentIcon.setContentDescription(mContext.getString(R.string.attachment_type_video_content_description));
                    break;
                case ATTACH_TYPE_SLIDESHOW:
                    attachmentIcon.setImageResource(R.drawable.icon_slideshow);
                    attachmentIcon.setContentDescription(mContext.getString(R.string.attachment_type_slideshow_content_description));
                    break;
                case ATTACH_TYPE_CONTACT_CARD:
                    attachmentIcon.setImageResource(R.drawable.icon_contact_card);
                    attachmentIcon.setContentDescription(mContext.getString(R.string.attachment_type_contact_card_content_description));
                    break;
                case ATTACH_TYPE_CALENDAR_EVENT:
                    attachmentIcon.setImageResource(R.drawable.icon_calendar_event);
                    attachmentIcon.setContentDescription(mContext.getString(R.string.attachment_type_calendar_event_content_description));
                    break;
                case ATTACH_TYPE_LOCATION:
                    attachmentIcon.setImageResource(R.drawable.icon_location);
                    attachmentIcon.setContentDescription(mContext.getString(R.string.location));
                    break;
                case ATTACH_TYPE_MULTIPLE:
                    attachmentIcon.setImageResource(R.drawable.icon_multiple_attachments);
                    attachmentIcon.setContentDescription(mContext.getString(R.string.attachment_type_multiple_attachments_content_description));
                    break;
                default:
                    break;
            }
            attachmentIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates alternate text from the number and type of attachments and sets it to the given text view.
     *
     * @param info the text view showing flags indicating message status
     * @param attachmentCount the number of attachments
     * @param attachmentType the type of attachments
     */
    protected void setMmsAlternateText(TextView info, int attachmentCount, int attachmentType)
    {
        // Example: an image type with count 2 gives the count, the plural photo string and the
        // attached string, joined by spaces.
        StringBuilder altText = new StringBuilder();
        switch (attachmentType)
        {
            case ATTACH_TYPE_IMAGE:
                altText.append(attachmentCount).append(" ").append(mContext.getResources().getString
                        (attachmentCount == 1 ? R.string.photo : R.string.photos))
                        .append(" ").append(mContext.getResources().getString(R.string.attached));
                break;
            case ATTACH_TYPE_AUDIO:
                altText.append(attachmentCount).append(" ").append(mContext.getResources().getString
                        (attachmentCount == 1 ? R.string.audio : R.string.audios))
                        .append(" ").append(mContext.getResources().getString(R.string.attached));
                break;
            case ATTACH_TYPE_VIDEO:
                altText.append(attachmentCount).append(" ").append(mContext.getResources().getString
                        (attachmentCount == 1 ? R.string.video : R.string.videos))
                        .append(" ").append(mContext.getResources().getString(R.string.attached));
                break;
            case ATTACH_TYPE_SLIDESHOW:
                altText.append(attachmentCount).append(" ").append(mContext.getResources().getString
                        (attachmentCount == 1 ? R.string.slideshow : R.string.slideshows))
                        .append(" ").append(mContext.getResources().getString(R.string.attached));
                break;
            case ATTACH_TYPE_CONTACT_CARD:
                // A single contact card or calendar event uses one fixed string with no count in
                // front.
                if (attachmentCount == 1)
                {
                    altText.append(mContext.getResources().getString(R.string.vcard));
                }
                else
                {
                    altText.append(attachmentCount).append(" ").append(mContext.getResources().getString(R.string.contacts))
                            .append(" ").append(mContext.getResources().getString(R.string.attached));
                }
                break;
            case ATTACH_TYPE_CALENDAR_EVENT:
                if (attachmentCount == 1)
                {
                    altText.append(mContext.getResources().getString(R.string.vcal));
                }
                else
                {
                    altText.append(attachmentCount).append(" ").append(mContext.getResources().getString(R.string.events))
                            .append(" ").append(mContext.getResources().getString(R.string.attached));
                }
                break;
            case ATTACH_TYPE_LOCATION:
                altText.append(attachmentCount).append(" ").append(mContext.getResources().getString
                        (attachmentCount == 1 ? R.string.location : R.string.locations))
                        .append(" ").append(mContext.getResources().getString(R.string.attached));
                break;
            case ATTACH_TYPE_MULTIPLE:
                altText.append(attachmentCount).append(" ").append(mContext.getResources().getString(R.string.items))
                        .append(" ").append(mContext.getResources().getString(R.string.attached));
                break;
            default:
                break;
        }
        // For an unknown type the builder stays empty, and the text view and its typeface are left
        // unchanged.
        if (altText.length() > 0)
        {
            info.setText(altText.toString());
            info.setTypeface(FontUtils.getCVTypeface(3, mContext));
        }
    }

}
