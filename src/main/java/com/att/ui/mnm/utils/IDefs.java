/*
 * Holds the package's shared constants as nested interfaces: string keys, small index values, and
 * schedule-group codes kept in two matching forms. GroupIndex gives each set of groups 1 to 4 as a
 * bit mask built from the FLAG_BIT values. GroupStr gives the same set as a comma list, which is
 * the form MNRScheduleTempleate puts into its "#SCH_GROUP_<ids>_TIMES#" placeholders. In NUMBERS
 * the names count from one while the values count from zero.
 */
package com.att.ui.mnm.utils;

/**
 * All general definitions should reside under this interface.
 * Most variables are scalars or constant values but this should not always be the case.
 */

public interface IDefs {

    //number of profiles in the phone.
    public static final int NUMBER_OF_PROFILES = 4;

    interface PERMISSIONS{
        String PERMISSION_REQUESTED="permission_requested";
    }
    interface SCHEDULING_TIME_DAYS{
        public static final int DAY = 0;
        public static final int TIME = 1;
    }

    /**
     * Modes are held as the strings "1" to "3", not ints, so they must be compared with equals
     * rather than ==.
     */
    interface SCHEDULING_MODE_INFO {
        public static final String TURN_ON = "1";
        public static final String NO_SCHEDULING = "2";
        public static final String WITH_SCHEDULING = "3";
    }

    /**
     * NEW_LABEL is -1, below editLabel 0 and any other zero-based index, so it stays apart from
     * every real position.
     */
    interface PROFILE_STATUS{
        public static final int NEW_LABEL = -1;
        public static final int editLabel = 0;
    }

    /**
     * Each flag is a distinct power of two with one bit set, so flags combine with | and are
     * tested with &: flagbit1 | flagbit3 is 5.
     */
    interface FLAG_BIT{
        public static final int flagbit1 = 1;
        public static final int flagbit2 = 2;
        public static final int flagbit3 = 4;
        public static final int flagbit4 = 8;
    }

    interface  SYMBOLS{
        public static final String POUND = "#";
        public static final String DOLLARS = "$";
        public static final String DELIMETER = "&";
    }
    /**
     * FIRST_SCHEDULE to THIRD_SCHEDULE are slots 0 to 2, matching SCHEDULE_SIZE 3; SCHEDULE_FULL
     * is -1, outside that range, so it can never equal a slot.
     */
    interface SCHEDULE {
        public static final int SCHEDULE_FULL = -1;
        public static final int SCHEDULE_SIZE = 3;
        public static final int FIRST_SCHEDULE = 0;
        public static final int SECOND_SCHEDULE = 1;
        public static final int THIRD_SCHEDULE = 2;
    };
    interface PROFILE_DETAILS {
        public static final byte PROFILE_NAME = 0;
        public static final byte PROFILE_NUMBER = 1;
        public static final byte DAYS = 2;
        public static final byte START_DAY = 3;
        public static final byte END_DAY = 4;
    }

    /**
     * The names follow the same Sunday-first order as INDEX_DAYS, so DAYS.MONDAY pairs with
     * INDEX_DAYS.MONDAY, which is 1.
     */
    public interface DAYS {
        public static final String SUNDAY = "Sunday";
        public static final String MONDAY = "Monday";
        public static final String TUESDAY = "Tuesday";
        public static final String WEDNESDAY = "Wednesday";
        public static final String THURSDAY = "Thursday";
        public static final String FRIDAY = "Friday";
        public static final String SATURDAY = "Saturday";
    }

    public interface INDEX_DAYS {

        /**
         * SIZE_OF_DAYS is one past the last index, SATURDAY 6, so it works as an array length or
         * loop bound.
         */
        public static final int SIZE_OF_DAYS = 7;
        public static final byte SUNDAY = 0;
        public static final byte MONDAY = 1;
        public static final byte TUESDAY = 2;
        public static final byte WEDNESDAY = 3;
        public static final byte THURSDAY = 4;
        public static final byte FRIDAY = 5;
        public static final byte SATURDAY = 6;
    }

    /**
     * Each value is an exact-case key name; ENTRIES is the same "Entries" key that
     * MNRScheduleTempleate.replaceSCH_GROUP_Index_TIMES looks for after a group name.
     */
    public interface PARSE_SCHUDLE_STR {
        public static final String ID = "Id";
        public static final String NAME = "Name";
        public static final String SCHEDULETYPE = "ScheduleType";
        public static final String CURRENTPRIORITY = "CurrentPriority";
        public static final String ENTRIES = "Entries";
        public static final String DAYS = "Days";
        public static final String ENDTIME = "EndTime";
        public static final String STARTTIME = "StartTime";
    }

    public interface STR_PROFILE_INFO {
        public static final String TITLE = "title";
        public static final String LABEL = "Label";
        public static final String NUMBER = "Number";
        public static final String STR_SCHEDULE = "schedule";
        public static final String DAYS_NUMBER = "daysNumber";
        public static final String DAYS_ARR = "dayArr";
        public static final String START_MINTUE = "startMintue";
        public static final String END_MINTUE = "endMintue";
        public static final String START_HOUR = "startHour";
        public static final String END_HOUR = "endHour";
        public static final String TIME_LABEL = "timesLabel";
        public static final String SCREEN_INDEX = "screenIndex";
        public static final String NUMBER_PROFILES = "numberProfiles";
        public static final String PROFILE_CHECK = "profileCheck_";
        public static final String LIST_POSITION = "listPosition";
        public static final String SCH_LIST_POSITION = "schListPosition";
        public static final String STR_SCHEDULEA = "scheduleA";
        public static final String STR_SCHEDULEB = "scheduleB";
        public static final String STR_SCHEDULEC = "scheduleC";
        public static final String CALL_PRESENTATION = "callPresentation";
        public static final String STR_DAYS = "days";
    }

    /**
     * Each value is the zero-based index of the position its name counts from one: ONE is 0,
     * TWELVE is 11, TWENTYFOUR is 23.
     */
    interface NUMBERS {
        public static final byte ONE = 0;
        public static final byte TWO = 1;
        public static final byte THREE = 2;
        public static final byte FOUR = 3;
        public static final byte FIVE = 4;
        public static final byte SIX = 5;
        public static final byte SEVEN = 6;
        public static final byte EIGHT = 7;
        public static final byte NINE = 8;
        public static final byte TEN = 9;
        public static final byte ELEVEN = 10;
        public static final byte TWELVE = 11;
        public static final byte THIRTEEN = 12;
        public static final byte FOURTEEN = 13;
        public static final byte FIFTEEN = 14;
        public static final byte SIXTEEN = 15;
        public static final byte SEVENTEEN = 16;
        public static final byte EIGHTEEN = 17;
        public static final byte NINETEEN = 18;
        public static final byte TWENTY = 19;
        public static final byte TWENTYONE = 20;
        public static final byte TWENTYTWO = 21;
        public static final byte TWENTYTHREE = 22;
        public static final byte TWENTYFOUR = 23;
    }

    /**
     * Groups 1, 2, 3 and 4 take bits 1, 2, 4 and 8, the FLAG_BIT values, and a set of groups is
     * the sum of its bits: SCHEDULEGROUP_13 is 1 + 4 = 5, and SCHEDULEGROUP_4321 is 1 + 2 + 4 + 8
     * = 15.
     */
    interface GroupIndex {
        public static final int SCHEDULEGROUP_1 = 1;
        public static final int SCHEDULEGROUP_2 = 2;
        public static final int SCHEDULEGROUP_3 = 4;
        public static final int SCHEDULEGROUP_4 = 8;

        public static final int SCHEDULEGROUP_12 = 3;
        public static final int SCHEDULEGROUP_13 = 5;
        public static final int SCHEDULEGROUP_14 = 9;
        public static final int SCHEDULEGROUP_23 = 6;
        /**
         * Names with digits in another order still mean the same set: SCHEDULEGROUP_42 is 2 + 8 =
         * 10, which is groups 2 and 4, written "2,4" in GroupStr.
         */
        public static final int SCHEDULEGROUP_42 = 10;
        public static final int SCHEDULEGROUP_43 = 12;

        public static final int SCHEDULEGROUP_123 = 7;
        public static final int SCHEDULEGROUP_124 = 11;
        public static final int SCHEDULEGROUP_431 = 13;
        public static final int SCHEDULEGROUP_432 = 14;

        public static final int SCHEDULEGROUP_4321 = 15;
    }

    /**
     * Each string lists the groups of the same-named GroupIndex mask in ascending order,
     * comma-separated with no spaces, which is exactly the text inside the
     * "#SCH_GROUP_<ids>_TIMES#" placeholders.
     */
    interface GroupStr {
        public static final String SCHEDULEGROUP_1 = "1";
        public static final String SCHEDULEGROUP_2 = "2";
        public static final String SCHEDULEGROUP_3 = "3";
        public static final String SCHEDULEGROUP_4 = "4";
        public static final String SCHEDULEGROUP_12 = "1,2";
        public static final String SCHEDULEGROUP_13 = "1,3";
        public static final String SCHEDULEGROUP_14 = "1,4";
        public static final String SCHEDULEGROUP_23 = "2,3";
        public static final String SCHEDULEGROUP_42 = "2,4";
        public static final String SCHEDULEGROUP_43 = "3,4";

        public static final String SCHEDULEGROUP_123 = "1,2,3";
        public static final String SCHEDULEGROUP_124 = "1,2,4";
        public static final String SCHEDULEGROUP_431 = "1,3,4";
        public static final String SCHEDULEGROUP_432 = "2,3,4";

        public static final String SCHEDULEGROUP_4321 = "1,2,3,4";

        public static final String SCHEDULEGROUP_0 = "0";
        /**
         * Four group bits give 2^4 = 16 masks, 0 through 15, which matches the number of strings
         * here once the empty set "0" is included.
         */
        public static final int SCHEDULEGROUP_SIZE = 16;
    }


}
