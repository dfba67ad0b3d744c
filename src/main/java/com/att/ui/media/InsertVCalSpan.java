package com.att.ui.media;

import a_vcal.android.pim.ICalendar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.logger.Log;
import com.att.ui.command.AbstractNewCommand;
import com.att.ui.model.MessageManager;
import com.att.ui.screen.NewActionDlg;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.IClickableSpan;
import com.att.ui.utils.ILongClickableSpan;
import com.att.ui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawable for a VCal attachment
 * 
 */
public class InsertVCalSpan extends MediaSpan implements IClickableSpan, ILongClickableSpan {
    private static final String TAG = "InsertVCalSpan";
    private static final int VCAL_ATTACHMENT_IMAGE_WIDTH_PIX = 62;
    private ArrayList<AbstractNewCommand> longClickMenuCommands;
    StringBuilder cardData = new StringBuilder();

    protected MessageManager convManager;

    /**
     * For Incoming
     * 
     * @param context
     * @param convManager
     * @param mediaUri
     */
    public InsertVCalSpan(Activity context, long attachId, MessageManager convManager, Uri mediaUri, String fileName) {
        this(context, convManager, mediaUri, fileName, false, null);
        this.attachmentId = attachId;
    }

    /**
     * @param context
     * @param convManager
     * @param mediaUri
     */
    public InsertVCalSpan(Activity context, MessageManager convManager, Uri mediaUri, String fileName, boolean isCollapsedView,
            ArrayList<AbstractNewCommand> longClickCommands) {
        super(context, mediaUri, 0, null, fileName, isCollapsedView);

        longClickMenuCommands = longClickCommands;
        this.convManager = convManager;

        String prefix = "BEGIN:VCALENDAR";
        int minLen = Utils.VCAL_MIN_LENGTH;

        cardData.append(MessageManager.getPlainTextAttachment(Utils.getUriString(mediaUri)));

        // Only text that read without error, is at least VCAL_MIN_LENGTH long and starts with
        // BEGIN:VCALENDAR is kept. Anything else empties cardData, so onClick works on an empty
        // string rather than partial data.
        if (cardData.toString().startsWith("Read Error: ") || cardData.length() < minLen || !cardData.toString().startsWith(prefix)) {
            cardData.setLength(0);
        }

        // Any data that passed the filter above sets the display title.
        if (cardData.length() > 0) {
            title = Utils.getVcalDispOrFileName(cardData.toString(), fileName);
        }
    }

    @Override
    protected String getMapKey() {
        // Spans are keyed by file name, so two attachments with the same file name share one key.
        return fileName;
    }

    @Override
    protected Drawable createDrawable() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.vcal_span_row, null);

        TextView tv = (TextView) v.findViewById(R.id.textItem);
        tv.setTypeface(FontUtils.getCVTypeface(Typeface.ITALIC, context));
        tv.setTextColor(context.getResources().getColor(R.color.message_text));
        // Leaves room for the 62-pixel image in the row. For example, maxPictureWidth 400 caps the
        // text at 338.
        tv.setMaxWidth(maxPictureWidth - VCAL_ATTACHMENT_IMAGE_WIDTH_PIX);
        tv.setText(title);

        v.setDrawingCacheEnabled(true);
        v.measure(maxPictureWidth, maxPictureHeight);

        int totalW = v.getMeasuredWidth();
        int totalH = v.getMeasuredHeight();

        // The row must be measured and laid out before buildDrawingCache, or the cached bitmap has
        // no size.
        v.layout(0, 0, totalW, totalH);
        v.buildDrawingCache();
        Bitmap b = v.getDrawingCache();
        addBitmap(b);

        Drawable framedPicture = new BitmapDrawable(null, b);

        framedPicture.setBounds(0, 0, totalW, totalH);
        return framedPicture;
    }

    @Override
    public void onLongClick() {

        // The incoming constructor passes null commands, so a long click on an incoming span does
        // nothing.
        if (longClickMenuCommands != null) {
            NewActionDlg newActionDialog = new NewActionDlg(context, "", longClickMenuCommands);
            newActionDialog.show();
        }
    }

    /**
     * User has single clicked the vcal image. Invoke calendar composition
     * interface
     */
    @Override
    public void onClick(View widget) {
        try {
            ICalendar.Component event = Utils.getVCalEventComponent(cardData.toString());
            if (event == null) {
                Log.e(TAG, "No valid VCalendar data found");
            } else {
                VCalProperties properties = getVCalProperties(event);
                if (properties == null) {
                    Log.e(TAG, "No valid VCalendar properties found");
                } else {
                    // retrieve the data components
                    StringBuilder sb = new StringBuilder(properties.beginTime).append(",").append(properties.endTime);
                    // Begin and end are joined so parseRecurrenceDates returns start in time[0]
                    // and end in time[1]. If beginTime holds a ';', the text before it is read as
                    // the timezone ID.
                    long[] time = parseRecurrenceDates(sb.toString());
                    // launch calendar program in edit mode using data elements
                    PlatformActivitiesFacade platformFacade = EncoreApplication.getInstance()
                            .getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
                    // split drops trailing empty tokens, so an empty endTime leaves a one-element
                    // array and time[1] throws. The catch below only logs it.
                    platformFacade.editVcal(context, properties.summary, properties.description, properties.location, time[0], time[1]);
                    Log.i(TAG, "Starting intent ACTION_EDIT of vnd.android.cursor.item/event: Valendar Event = " + event);
                }
            }
        } catch (Exception e) {
            // Any parse or launch failure is logged and the click has no other effect.
            Log.e(TAG, "couldn't parse the data of this message into calendar event", e);
        }
    }

    /**
     * Converts a string containing start and end recurrence information into
     * time
     * i.e. "US/Pacific;20131204T143000Z,20131204T151500Z,20131204T154500Z
     * would be returned as 1386167400000,1386168300000,1386168900000 The first
     * token in the source string defines the timezone applied to the dates.
     * 
     * @param dates
     *            List of start and end dates comma separated, first entry
     *            contains timezone ID
     * return array of long UTC time value for each start date - never null
     * */
    public static long[] parseRecurrenceDates(String dates) {
        // start with default time zone
        String tz = "UTC";
        // locate the timezone id token
        int tzidx = dates.indexOf(";");
        // Only the first ';' separates the zone. Without one, every date is read as UTC.
        if (tzidx != -1) {
            tz = dates.substring(0, tzidx);
            dates = dates.substring(tzidx + 1);
        }

        // apply the timezone id token to the framework time class
        Time time = new Time(tz);
        String[] rawDates = dates.split(",");
        int n = rawDates.length;
        long[] dates1 = new long[n];
        for (int i = 0; i < n; i++) {
            // When a value ends in 'Z', Time.parse switches the timezone to UTC. That is why the
            // ID is put back after each token, so later tokens without 'Z' are read in tz.
            time.parse(rawDates[i]); // parse according to tzid
            dates1[i] = time.toMillis(false);
            // restore the timezone id token after parsing
            time.timezone = tz;
        }
        return dates1;
    }

    /**
     * Holds the raw property strings. When getVCalProperties returns it, beginTime and endTime are
     * non-null; the other fields may be null.
     */
    public static class VCalProperties {
        public String location = null;
        public String description = null;
        public String beginTime = null;
        public String endTime = null;
        public String summary = null;
    }

    /**
     * toString gives the vCalendar property name rather than the constant name, for example
     * BEGINTIME gives "DTSTART". Lookups depend on this.
     */
    public static enum VCalPropertyNames {
        LOCATION("LOCATION"),

        DESCRIPTION("DESCRIPTION"),

        BEGINTIME("DTSTART"),

        ENDTIME("DTEND"),

        SUMMARY("SUMMARY");

        private String value;

        VCalPropertyNames(String string) {
            this.value = string;
        }

        @Override
        public String toString() {
            return value;
        }
    };

    /**
     * Reads the begin time, end time, description, summary and location of
     * an event component.
     * 
     * @param vcalEventComponent
     *            a valid vcal event component
     * @return a valid vcal properties data structure or null if it could not be
     *         found.
     */
    public static VCalProperties getVCalProperties(ICalendar.Component vcalEventComponent) {
        List<ICalendar.Property> prop = null;
        VCalProperties properties = new VCalProperties();

        // BEGINTIME and ENDTIME are required elements, so quit immediately if
        // not found, otherwise continue parsing the data for optional components
        prop = vcalEventComponent.getProperties(VCalPropertyNames.BEGINTIME.toString());
        if (prop != null) {
            // Only the first DTSTART is used when the property repeats. The same applies to DTEND
            // below.
            properties.beginTime = prop.get(0).getValue();
        } else {
            return null;
        }
        prop = vcalEventComponent.getProperties(VCalPropertyNames.ENDTIME.toString());
        if (prop != null) {
            properties.endTime = prop.get(0).getValue();
        } else {
            return null;
        }
        prop = vcalEventComponent.getProperties(VCalPropertyNames.DESCRIPTION.toString());
        if (prop != null) {
            properties.description = Utils.getVCalStringProperty(prop);
        }
        prop = vcalEventComponent.getProperties(VCalPropertyNames.SUMMARY.toString());
        if (prop != null) {
            properties.summary = Utils.getVCalStringProperty(prop);
        }
        prop = vcalEventComponent.getProperties(VCalPropertyNames.LOCATION.toString());
        if (prop != null) {
            properties.location = Utils.getVCalStringProperty(prop);
        }
        // Only DTSTART and DTEND can make this return null. A missing optional property just
        // leaves its field null.
        return properties;
    }

}
