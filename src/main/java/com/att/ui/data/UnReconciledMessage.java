package com.att.ui.data;

import android.database.Cursor;

import com.att.logger.Log;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import java.text.SimpleDateFormat;

/**
 *UnReconcile Message Class
 * For general info about the class use <br>
 * {@link com.att.uinbox.messagetypes.IUMessage}.
 * 
 */
public class UnReconciledMessage {

    /**
     * A public field unrelated to Object.hashCode(). This class overrides neither equals nor
     * hashCode.
     */
    public String hashCode;
    public String backendId;
    public long nativeId;
    public long encoreId; 
    public long source; 
    public String direction;
    public long timeStamp;
    public long toBeSyncedTimestamp;
    public int messageType;
    public int segmentIndex;
    public Long smsRefId;
    public boolean isDeleted;
    public boolean isDownloaded;
    public int messageFlag;

    /**
     * Instantiates a new un reconciled message.
     * 
     * @param hashCode
     *        the hash code
     * @param backendId
     *        the backend id
     * @param nativeId
     *        the native id
     * @param encoreId
     *        the encore id
     * @param source
     *        the source
     * @param direction
     *        the direction
     * @param messageType
     *        the message type
     * @param timeStamp
     *        the time stamp
     * @param isDeleted
     *        the is deleted
     * @param isDownloaded
     *        the is downloaded
     * @param messageFlag
     *        the message flag
     * @param segmentIdx
     *        the segment index
     * @param smsRefId
     *        the sms reference id
     */
    public UnReconciledMessage(String hashCode, String backendId, long nativeId, long encoreId, long source, String direction, int messageType,
            long timeStamp, boolean isDeleted, boolean isDownloaded, int messageFlag, int segmentIdx, Long smsRefId) {
        this.hashCode = hashCode;
        this.backendId = backendId;
        this.nativeId = nativeId;
        this.encoreId = encoreId; 
        this.source = source;
        this.direction = direction;
        this.messageType = messageType;
        this.timeStamp = timeStamp;
        this.isDeleted = isDeleted;
        this.isDownloaded = isDownloaded;
        this.messageFlag = messageFlag;
        this.segmentIndex = segmentIdx;
        this.smsRefId = smsRefId;

        // A positive nativeId takes the upload wait, and 0 or a negative id takes the download
        // wait. Both fall back to 5 * 60 * 1000 = 300,000 ms when the setting is absent, so a
        // message created at time T becomes due at T + 300,000.
        if (0 < this.nativeId) {
            // we will wait extra time before uploading message set by CPM
            this.toBeSyncedTimestamp = System.currentTimeMillis()
                    + (MetaSwitchSettings.INSTANCE.getLongFromSettings("CPM_SHORT_TIME_TO_WAIT_BEFORE_UPLOAD", 5 * 60 * 1000L));
        } else {
            // we will wait extra time before downloading message set by CPM
            this.toBeSyncedTimestamp = System.currentTimeMillis()
                    + (MetaSwitchSettings.INSTANCE.getLongFromSettings("CPM_SHORT_TIME_TO_WAIT_BEFORE_DOWNLOAD", 5 * 60 * 1000L));
        }
    }

    /**
     * Instantiates a new un reconciled message.
     * 
     * @param cursor A Cursor object, which is positioned before the first entry. 
     * Note that Cursors are not synchronized, see the documentation for more details.
     * 
     * For more details see {@link android.database.Cursor Cursor Class}.
     */
    public UnReconciledMessage(Cursor cursor) {
        // A null cursor leaves every field at its default: null strings and smsRefId, 0 for ids
        // and timestamps, and false for flags. Otherwise values are read from the cursor's current
        // row.
        if (null != cursor) {
            this.encoreId = cursor.getLong(cursor.getColumnIndex("encore_message_id"));
            this.nativeId = cursor.getLong(cursor.getColumnIndex("native_id"));
            this.backendId = cursor.getString(cursor.getColumnIndex("backend_id"));
            this.hashCode = cursor.getString(cursor.getColumnIndex("hash_code"));
            this.direction = cursor.getString(cursor.getColumnIndex("message_direction"));
            this.source = cursor.getLong(cursor.getColumnIndex("message_source"));
            this.messageType = cursor.getInt(cursor.getColumnIndex("message_type"));
            this.timeStamp = cursor.getLong(cursor.getColumnIndex("time_stamp"));
            // Only 1 counts as true; any other stored value reads as false.
            this.isDeleted = (1 == cursor.getInt(cursor.getColumnIndex("is_deleted")));
            this.isDownloaded = (1 == cursor.getInt(cursor.getColumnIndex("is_downloaded")));
            this.messageFlag = cursor.getInt(cursor.getColumnIndex("message_flag"));
            this.segmentIndex = cursor.getInt(cursor.getColumnIndex("segment_index"));
            // getLong returns a primitive that is boxed here, so smsRefId is never null after this
            // constructor. The other constructor keeps whatever Long it is given, null included.
            this.smsRefId = cursor.getLong(cursor.getColumnIndex("sms_ref_id"));
            // The stored sync time is taken as is, with no new wait added, unlike the other
            // constructor.
            this.toBeSyncedTimestamp = cursor.getLong(cursor.getColumnIndex("sync_timestamp"));

        }
    }

    @Override
    public String toString() {
        String unReconcileMessage = "";
        // Returns an empty string when logging is off, which skips the formatter and the string
        // building.
        if (Log.IS_LOGGER_ON) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            unReconcileMessage = "UnReconciledMessage [ HashCode:" + this.hashCode + " BackendId:" + this.backendId + " Native-id:" + this.nativeId+ " Encore-Id:" + this.encoreId
                    + " Source:" + this.source + " Direction:" + this.direction + " Message-type:" + IUMessage.getMessageStringType(this.messageType) + " message flags:" +this.messageFlag + " Time-Stamp:"
                    + df.format(this.timeStamp) + " IsDeleted: " + this.isDeleted + " IsDownloaded: " + this.isDownloaded + " segment index =  " + this.segmentIndex + " sms ref id = " + this.smsRefId + " Sync Timestamp = " + df.format(this.toBeSyncedTimestamp)  + "]";
        }
        return unReconcileMessage;
    }
}
