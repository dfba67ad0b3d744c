package com.att.ui.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.att.logger.Log;
import com.att.uinbox.messagetypes.IUMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

public class TimeDateUtils {

    private static final String TAG = "TimeDateUtils";
    private static final String ISO_8601_DATE = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * This one instance is shared and mutable. getNowAsDayOfYear resets it to the current time
     * before each read.
     */
    private static GregorianCalendar gregorianCalendar = new GregorianCalendar();
    /**
     * Holds at most one entry per conversation id: the last message id and the friendly text
     * computed for it.
     */
    private static HashMap<Long, MessageFriendlyDate> recipientsDateTimeLookup = new HashMap<Long, MessageFriendlyDate>();
    
    /**
     * The Class MessageFriendlyDate. This is for saving the last message time
     * stamp for a conversation id, so that the friendly date does not have to
     * be computed again for the same message.
     */
    private static class MessageFriendlyDate {

        /** The message id. */
        long messageId;

        /** The date. */
        String date;

        /**
         * Instantiates a new message friendly date.
         * 
         * @param messageId
         *            the message id
         * @param date
         *            the date
         */
        public MessageFriendlyDate(long messageId, String date) {
            this.messageId = messageId;
            this.date = date;
        }

    }

    @SuppressLint("SimpleDateFormat")
    public static String getMessageTimestampForSeperator(final IUMessage msg,
            final IUMessage prevMsg) {
        String formattedDate = null;
        Calendar now = Calendar.getInstance();

        Calendar thisMsgTimsStamp = Calendar.getInstance();
        thisMsgTimsStamp.setTimeInMillis(msg.getModified().getTime());

        Calendar nextMsgTimsStamp = Calendar.getInstance();
        if (null != prevMsg) {
            nextMsgTimsStamp.setTimeInMillis(prevMsg.getModified().getTime());
        }

        // Null is returned when the previous message falls on the same calendar day, so no
        // separator is shown between them.
        if (null != prevMsg && isSameDay(thisMsgTimsStamp, nextMsgTimsStamp)) {
            // that mean this is not the top most message.
            return formattedDate;
        }
        // Branch order matters. A different calendar year always gets the full date, so 31 Dec and
        // 1 Jan never give "Yesterday". Within a year, day 100 against day 95 differs by 5 and
        // gets the weekday name.
        if (now.get(Calendar.YEAR) != thisMsgTimsStamp.get(Calendar.YEAR)) {
            formattedDate = (String) DateFormat.format("MM/dd/yyyy",
                    thisMsgTimsStamp.getTimeInMillis());
        } else if ((now.get(Calendar.DAY_OF_YEAR)
                - thisMsgTimsStamp.get(Calendar.DAY_OF_YEAR)) > 6) {
            formattedDate = (String) DateFormat.format("MMM dd",
                    thisMsgTimsStamp.getTimeInMillis());
        } else if (Math.abs(now.get(Calendar.DAY_OF_YEAR)
                - thisMsgTimsStamp.get(Calendar.DAY_OF_YEAR)) == 1) {
            // A difference of exactly 1 day in either direction gives this label.
            formattedDate = "Yesterday";
        } else if (now.get(Calendar.DAY_OF_YEAR) == thisMsgTimsStamp
                .get(Calendar.DAY_OF_YEAR)) {
            formattedDate = "Today";
        } else if ((now.get(Calendar.DAY_OF_YEAR)
                - thisMsgTimsStamp.get(Calendar.DAY_OF_YEAR)) <= 6) {
            // Reached for differences of 2 to 6 days and for every other negative difference, so a
            // value is always set here.
            formattedDate = (String) DateFormat.format("EEEE",
                    thisMsgTimsStamp.getTimeInMillis());
        }

        return formattedDate;
    }

    /**
     * Checks if is same day.
     * 
     * @param thisMsgTimsStamp
     *            the this msg tims stamp
     * @param nextMsgTimsStamp
     *            the next msg tims stamp
     * @return true, if is same day
     */
    private static boolean isSameDay(Calendar thisMsgTimsStamp,
            Calendar nextMsgTimsStamp) {
        if (nextMsgTimsStamp.get(Calendar.YEAR) == thisMsgTimsStamp
                .get(Calendar.YEAR)
                && nextMsgTimsStamp.get(Calendar.DAY_OF_YEAR) == thisMsgTimsStamp
                        .get(Calendar.DAY_OF_YEAR)) {
            return true;
        }
        return false;
    }

    public static String getFriendlyDate(long date) {
        GregorianCalendar today = new GregorianCalendar();

        GregorianCalendar thatDay = new GregorianCalendar();
        thatDay.setTimeInMillis(date);

        GregorianCalendar yesterday = new GregorianCalendar();
        yesterday.setTimeInMillis(date);
        // Moving that day forward by one and comparing it with today shows whether it was
        // yesterday, even across a year boundary.
        yesterday.add(Calendar.DAY_OF_YEAR, 1);

        GregorianCalendar lastYear = new GregorianCalendar();
        // Together with the next line, this goes back 365 days from now.
        lastYear.add(Calendar.DAY_OF_YEAR, -364);
        lastYear.add(Calendar.DAY_OF_YEAR, -1);

        GregorianCalendar lastWeek = new GregorianCalendar();
        lastWeek.add(Calendar.DAY_OF_YEAR, -7);

        String dateString = "";

        // Messages from today show the time of day, taken from getMessageTime.
        if (today.get(Calendar.YEAR) == thatDay.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == thatDay
                        .get(Calendar.DAY_OF_YEAR)) {
            dateString = getMessageTime(date);
        } else if (today.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == yesterday
                        .get(Calendar.DAY_OF_YEAR)) {
            dateString = "Yesterday";
        } else if (thatDay.after(lastWeek) && thatDay.before(today)) {
            // Only dates within the last 7 days and before now get the weekday name. Later
            // timestamps fall through to the next branches.
            dateString = (String) DateFormat.format("EEEE", date);
        } else if (thatDay.after(lastYear)) {
            dateString = (String) DateFormat.format("EEE, MMM d", date);
        } else {
            dateString = (String) DateFormat.format("MMM d, yyyy", date);
        }

        return dateString;
    }

    /**
     * Formats the message time relative to now.
     * 
     * @param date
     *            the message time stamp
     * @return the formatted time
     */
    public static String getMessageTime(long date) {

        String formattedDate = null;

        Calendar now = Calendar.getInstance();

        Calendar thisMsgTimsStamp = Calendar.getInstance();
        thisMsgTimsStamp.setTimeInMillis(date);

        if (now.get(Calendar.YEAR) != thisMsgTimsStamp.get(Calendar.YEAR)) {
            // Different in years, so going to show date completely as
            // MM/dd/yyyy h:mmaa
            formattedDate = (String) DateFormat.format("MM/dd/yyyy h:mmaa",
                    thisMsgTimsStamp.getTimeInMillis());
        } else if ((now.get(Calendar.DAY_OF_YEAR)
                - thisMsgTimsStamp.get(Calendar.DAY_OF_YEAR)) > 6) {
            // Same branch order as getMessageTimestampForSeperator, with the time of day added to
            // each label.
            formattedDate = (String) DateFormat.format("MMM dd, h:mmaa",
                    thisMsgTimsStamp.getTimeInMillis());
        } else if (Math.abs(now.get(Calendar.DAY_OF_YEAR)
                - thisMsgTimsStamp.get(Calendar.DAY_OF_YEAR)) == 1) {
            formattedDate = "Yesterday, "
                    + (String) DateFormat.format("h:mmaa",
                            thisMsgTimsStamp.getTimeInMillis());
        } else if (now.get(Calendar.DAY_OF_YEAR) == thisMsgTimsStamp
                .get(Calendar.DAY_OF_YEAR)) {
            formattedDate = (String) DateFormat.format("h:mmaa",
                    thisMsgTimsStamp.getTimeInMillis());
        } else if ((now.get(Calendar.DAY_OF_YEAR)
                - thisMsgTimsStamp.get(Calendar.DAY_OF_YEAR)) <= 6) {
            formattedDate = (String) DateFormat.format("EEEE, h:mmaa",
                    thisMsgTimsStamp.getTimeInMillis());
        }

        return formattedDate;
    }

    /**
     * return the friendly date for the recipient time stamp. first will look in
     * a cache of last recipients, if not exist, will calculate the date
     * and save.
     * 
     * @param convId
     *            the conversation id
     * @param messageId
     *            the message id
     * @param date
     *            the message time stamp
     * @return the friendly date
     */
    public static String getFriendlyDate(long date, long convId, long messageId) {
        String dateTime = lookupRecipientsDateTime(convId, messageId);
        if (dateTime == null) {
            // The cached text does not change as the clock moves on. "Yesterday" or a time stays
            // until resetCache runs or the conversation gets a new message id.
            dateTime = getFriendlyDate(date);
            storeRecipientsDateTime(convId, dateTime, messageId);
        }

        return dateTime;
    }

    /**
     * reset the cache for recipients list.
     */
    public static void resetCache() {
        recipientsDateTimeLookup.clear();
    }

    private static String lookupRecipientsDateTime(long convId, long messageId) {
        MessageFriendlyDate mfd = recipientsDateTimeLookup.get(convId);
        String date = null;

        // A different message id means a newer message for the conversation. The stale entry is
        // dropped, and the caller recomputes and stores the text.
        if ((mfd == null) || (mfd.messageId != messageId)) {
            if (mfd != null) {
                recipientsDateTimeLookup.remove(convId);
            }
        } else {
            date = mfd.date;
        }

        return date;
    }

    /**
     * Stored calculated recipients list friendly date/time
     * 
     * @param convId
     *            the conversation id for which the time is calculated
     * @param dateTime
     *            the date/time in friendly format - "Yesterday" or "10:00pm"
     * @param messageId
     *            the message id with the time stamp to be calculated
     */
    private static void storeRecipientsDateTime(long convId, String dateTime,
            long messageId) {
        recipientsDateTimeLookup
                .put(convId, new MessageFriendlyDate(messageId, dateTime));
    }

    /**
     * cleanup cached date/time look up for no longer needed/exist
     * conversations.
     * 
     * @param convIds
     *            - the list of conversations that their data need to be removed
     *            from the date/time cache
     */
    public static void cleanupDateTimeLookupCahce(ArrayList<Long> convIds) {
        // Ids with no entry are ignored.
        for (Long convId : convIds) {
            recipientsDateTimeLookup.remove(convId);
        }
    }

    public static long getParsedDate(final String formatedDate) {
        long time;
        // A new formatter is made per call because SimpleDateFormat keeps parse state and is not
        // thread-safe. The pattern has no zone, so text is read in the default time zone.
        final SimpleDateFormat formatter = new SimpleDateFormat(
                TimeDateUtils.ISO_8601_DATE);
        try {
            time = formatter.parse(formatedDate).getTime();
        } catch (final ParseException e) {
            Log.e("Metaswitch", e.getMessage());
            // Text that cannot be parsed gives 0, the epoch, instead of an error.
            time = new Date(0).getTime();
        }
        return time;
    }

    /**
     * Formats the date as yyyy-MM-dd'T'HH:mm:ss
     */
    public static String dateToString(long timestamp) {
        // Formats in the default time zone, the same zone getParsedDate reads back in.
        final SimpleDateFormat formatter = new SimpleDateFormat(
                TimeDateUtils.ISO_8601_DATE);
        return formatter.format(new Date(timestamp));
    }

    public static String getCallLogGroupTime(String tms) {
        // Input is comma-separated millisecond values. Any non-numeric entry, including empty
        // input, throws NumberFormatException.
        String[] times = tms.split(",");
        StringBuilder ret = new StringBuilder("");
        for (String ti : times) {
            long time = Long.parseLong(ti);
            ret.append((String) DateFormat.format("h:mm", time)).append(
                    ((String) DateFormat.format(" aa", time)).toUpperCase())
                    .append("\n");
        }
        // Drops the newline after the last line.
        return !TextUtils.isEmpty(ret) ? ret.substring(0, ret.length() - 1)
                .toString() : ret.toString();
    }

    /**
     * Gets the call log time.
     * @param d
     *            the d
     * @return the call log time
     */
    public static String getCallLogTime(Date d) {
        long time = d.getTime();
        String tmp = (String) DateFormat.format("h:mm", time);
        // "aa" gives the AM/PM marker, upper-cased here, for example "3:05 PM".
        tmp += ((String) DateFormat.format(" aa", time)).toUpperCase();
        return tmp;
    }

    /**
     * Checks if is the dates are from the same day.
     * 
     * @param a
     *            the first date
     * @param b
     *            the second date
     * @return true dates are of same day
     */
    public static boolean isSameDay(long a, long b) {
        // Compared in the default time zone, by calendar year and day of year.
        GregorianCalendar ca = new GregorianCalendar();
        GregorianCalendar cb = new GregorianCalendar();
        ca.setTimeInMillis(a);
        cb.setTimeInMillis(b);
        return (ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR) && ca
                .get(Calendar.YEAR) == cb.get(Calendar.YEAR));
    }

    public static int getNowAsDayOfYear() {
        gregorianCalendar.setTimeInMillis(System.currentTimeMillis());
        return gregorianCalendar.get(Calendar.DAY_OF_YEAR);
    }
    
    /**
     * Converts a "MMddHHmmss" string date (GMT, current year) into a time stamp.
     * 
     * @param stringDate string value converted into time stamp value in seconds
     * @return time stamp in seconds, 0 for non numeric input, -1 for too short or null input
     */
    public static long getTimestampForStringDate(String stringDate) {
        // Returns -1 for null or for fewer than 10 characters, 0 for non-digits, and otherwise
        // seconds since the epoch.
        long timestamp = -1;
        if ( stringDate != null && stringDate.length() >= 10 ){
            // The whole string must be digits, but only the first 10 are used.
            if ( !stringDate.matches("^[0-9]+$")) {
                Log.w(TAG, "getTimestampForStringDate  got non numeric stringDate "+stringDate );
                timestamp = 0;
            } else {
                // Read in GMT: "0315143005" is 15 March, 14:30:05 GMT, in the current year.
                GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
              
                int currentYear = cal.get(GregorianCalendar.YEAR);
                int currentMonth = cal.get(GregorianCalendar.MONTH);                
                int month = Integer.parseInt( stringDate.substring(0, 2));
                
                int year = currentYear;
                // A December date read in January belongs to the previous year.
                if ( month == 12 && currentMonth == 0 ) {
                    year--;
                }
                int day = Integer.parseInt( stringDate.substring(2, 4));
                int hour = Integer.parseInt( stringDate.substring(4, 6));
                int minute = Integer.parseInt( stringDate.substring(6, 8));
                int second = Integer.parseInt( stringDate.substring(8, 10));
                
                // GregorianCalendar is lenient by default, so out-of-range fields such as month 13
                // roll over instead of failing.
                cal.set(year, month-1, day, hour, minute, second);
                Log.v(TAG, "getTimestampForStringDate date="+cal.toString());
                // The milliseconds from creation time stay set, but integer division by 1000 drops
                // them.
                timestamp = cal.getTimeInMillis() / 1000;
            }
        } else {
            Log.w(TAG, "getTimestampForStringDate - none valid input for getTimestampForStringDate : "+stringDate );
        }
        return timestamp;
    }
    
     /**
     * validate the input date string so its not out of the range 
     * of the required time format
     * e.g : string input  "010111215340"  - valid string so return true
     * e.g : string input  "B10111215340" -  invalid string so return false
     * @param stringDate the string date
     * @return true if the string date converts to a positive time stamp
     */
    public static boolean isStringDateValid(String stringDate) {       
        // Both failure codes, -1 and 0, are not positive, so either one marks the string invalid.
        return getTimestampForStringDate(stringDate) > 0;
    }

    
}
