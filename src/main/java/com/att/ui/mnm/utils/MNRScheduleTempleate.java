/*
 * Loads a text template from the app's assets into one string and fills its "#...#" placeholders
 * in place. The constructor reads the asset line by line, and each replace method then runs
 * String.replaceAll on the current string and stores the result back, so calls build on each other
 * and getFileString returns whatever has been filled so far. Group placeholders are filled in two
 * steps: replaceSCH_GROUP_Index_TIMES first for the groups that have times, then
 * replaceSCH_GROUP_Index_TIMESDefaultValue for every group left. If the asset can't be read, the
 * string stays equal to the asset name.
 */
package com.att.ui.mnm.utils;

import android.content.Context;

import com.att.logger.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Utility class that represents configuration of schedule XML templete.
 */

public class MNRScheduleTempleate {

    private String fileName = "";

    /**
     * String representation of xml
     */
    private String file;

    /**
     * CTOR
     *
     * @param fileName
     * @param context
     */
    public MNRScheduleTempleate(String fileName, final Context context) {
        // setFileName must run first, because the open below reads the name back through
        // getFileName; it also seeds file with that name.
        this.setFileName(fileName);
        InputStream instream;
        try {
            // AssetManager.open throws IOException when the asset is missing, and the catch below
            // then leaves file holding the name.
            instream = context.getAssets().open(getFileName());
            if (instream != null) {
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips each line terminator, so lines are joined end to end:
                        // "a" and "b" become "ab", and no newline survives in the template.
                        sb.append(line);
                    }
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
                sb.trimToSize();
                // Only a complete read replaces the name in file.
                file = sb.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getFileString() {
        return file;
    }

    public void printFile() {
        Log.i("print File ", file);
    }

    /**
     * replace #DUMMY_index_index#
     */
    public void replaceDUMMY_IndexPhoneIndexSch(int index, int phonIndx, String value) {
        // The pattern contains no regex metacharacters, so it matches literally: index 2 and
        // phonIndx 3 give "#DUMMY_2_3#". value is read as a replacement string, so a $ or
        // backslash in it acts as a group reference or escape.
        String temp = this.file;
        String patt = "#DUMMY_" + index + "_" + phonIndx + "#";
        temp = temp.replaceAll(patt, value);
        file = temp;
    }

    public void replaceDUMMY_PHONE_Index_SCH_Index(int phonIndx, int schIndex, String value) {
        String temp = this.file;
        // phonIndx 1 and schIndex 0 give "#DUMMY_PHONE1SCH0#"; every occurrence in the string is
        // replaced.
        String patt = "#DUMMY_PHONE" + phonIndx + "SCH" + schIndex + "#";
        temp = temp.replaceAll(patt, value);
        file = temp;
    }

    public void replaceSCH_GROUP_Index_TIMES(String schGroupID, String value) {
        String temp = this.file;
        // schGroupID takes the GroupStr form, e.g. "1,2" gives "#SCH_GROUP_1,2_TIMES#". It goes
        // into the regex as it is. The group is named as by the default value and the times go
        // into its Entries.
        String patt = "#SCH_GROUP_" + schGroupID + "_TIMES#\", \"Entries\": \\[";
        temp = temp.replaceAll(patt, "ScheduleGroup-" + schGroupID + "\", \"Entries\": [" + value);
        file = temp;
    }

    /**
     * Gives each group placeholder still present the bare name "ScheduleGroup-<ids>". Every
     * pattern is bounded by # on both ends and no value inserted contains #, so no call can hit
     * another call's placeholder, and the order of the calls does not change the result. Groups
     * already filled by replaceSCH_GROUP_Index_TIMES are no longer found, so that call has to come
     * first.
     */
    public void replaceSCH_GROUP_Index_TIMESDefaultValue() {
        //1,2,3,4
        replaceSCH_GROUP_1234_TIMES("ScheduleGroup-1,2,3,4");
        //1,2,3
        replaceSCH_GROUP_123_TIMES("ScheduleGroup-1,2,3");
        //1,2,4
        replaceSCH_GROUP_124_TIMES("ScheduleGroup-1,2,4");
        //1,3,4
        replaceSCH_GROUP_134_TIMES("ScheduleGroup-1,3,4");
        //2,3,4
        replaceSCH_GROUP_234_TIMES("ScheduleGroup-2,3,4");

        //0
        replaceSCH_GROUP_0_TIMES("ScheduleGroup-0");

        //2,3
        replaceSCH_GROUP_23_TIMES("ScheduleGroup-2,3");
        //2,4
        replaceSCH_GROUP_24_TIMES("ScheduleGroup-2,4");
        //3,4
        replaceSCH_GROUP_34_TIMES("ScheduleGroup-3,4");

        //1,2
        replaceSCH_GROUP_12_TIMES("ScheduleGroup-1,2");
        //1,3
        replaceSCH_GROUP_13_TIMES("ScheduleGroup-1,3");
        //1,4
        replaceSCH_GROUP_14_TIMES("ScheduleGroup-1,4");
        //2,3
        replaceSCH_GROUP_23_TIMES("ScheduleGroup-2,3");
        //2,4
        replaceSCH_GROUP_24_TIMES("ScheduleGroup-2,4");
        //3,4
        replaceSCH_GROUP_34_TIMES("ScheduleGroup-3,4");

        //1
        replaceSCH_GROUP_1_TIMES("ScheduleGroup-1");
        //2
        replaceSCH_GROUP_2_TIMES("ScheduleGroup-2");
        //3
        replaceSCH_GROUP_3_TIMES("ScheduleGroup-3");
        //4
        replaceSCH_GROUP_4_TIMES("ScheduleGroup-4");
    }


    /**
     * This method and the ones below each swap every exact occurrence of one fixed group
     * placeholder for value; the pattern holds only literal characters, while value is read as a
     * replacement string.
     */
    public void replaceSCH_GROUP_1_TIMES(String value) {
        String temp = file;
        String patt = "#SCH_GROUP_1_TIMES#";
        temp = temp.replaceAll(patt, value);
        file = temp;
    }

    public void replaceSCH_GROUP_2_TIMES(String value) {
        String temp = file;
        String patt = "#SCH_GROUP_2_TIMES#";
        temp = temp.replaceAll(patt, value);
        file = temp;
    }

    public void replaceSCH_GROUP_3_TIMES(String value) {
        String temp = file;
        String patt = "#SCH_GROUP_3_TIMES#";
        temp = temp.replaceAll(patt, value);
        file = temp;
    }

    public void replaceSCH_GROUP_4_TIMES(String value) {
        String temp = file;
        String patt = "#SCH_GROUP_4_TIMES#";
        temp = temp.replaceAll(patt, value);
        file = temp;
    }

    public void replaceSCH_GROUP_12_TIMES(String value) {
        String temp = file;
        String patt = "#SCH_GROUP_1,2_TIMES#";
        temp = temp.replaceAll(patt, value);
        file = temp;
    }

    public void replaceSCH_GROUP_13_TIMES(String value) {
        String temp = file;
        String patt = "#SCH_GROUP_1,3_TIMES#";
        temp = temp.replaceAll(patt, value);
        file = temp;
    }

    public void replaceSCH_GROUP_14_TIMES(String value) {
        String temp = file;
        String patt = "#SCH_GROUP_1,4_TIMES#";
        temp = temp.replaceAll(patt, value);
        file = temp;
    }

    public void replaceSCH_GROUP_23_TIMES(String value) {
        String temp = file;
        String patt = "#SCH_GROUP_2,3_TIMES#";
        temp = temp.replaceAll(patt, value);
        file = temp;
    }

    public void replaceSCH_GROUP_24_TIMES(String value) {
        String temp = file;
        String patt = "#SCH_GROUP_2,4_TIMES#";
        temp = temp.replaceAll(patt, value);
        file = temp;
    }

    public void replaceSCH_GROUP_34_TIMES(String value) {
        String temp = file;
        String patt = "#SCH_GROUP_3,4_TIMES#";
        temp = temp.replaceAll(patt, value);
        file = temp;
    }

    public void replaceSCH_GROUP_123_TIMES(String value) {
        String temp = file;
        String patt = "#SCH_GROUP_1,2,3_TIMES#";
        temp = temp.replaceAll(patt, value);
        file = temp;
    }

    public void replaceSCH_GROUP_124_TIMES(String value) {
        String temp = file;
        String patt = "#SCH_GROUP_1,2,4_TIMES#";
        temp = temp.replaceAll(patt, value);
        file = temp;
    }

    public void replaceSCH_GROUP_134_TIMES(String value) {
        String temp = file;
        String patt = "#SCH_GROUP_1,3,4_TIMES#";
        temp = temp.replaceAll(patt, value);
        file = temp;
    }


    public void replaceSCH_GROUP_234_TIMES(String value) {
        String temp = file;
        String patt = "#SCH_GROUP_2,3,4_TIMES#";
        temp = temp.replaceAll(patt, value);
        file = temp;
    }

    public void replaceSCH_GROUP_1234_TIMES(String value) {
        String temp = file;
        String patt = "#SCH_GROUP_1,2,3,4_TIMES#";
        temp = temp.replaceAll(patt, value);
        file = temp;
    }

    public void replaceSCH_GROUP_0_TIMES(String value) {
        String temp = file;
        String patt = "#SCH_GROUP_0_TIMES#";
        temp = temp.replaceAll(patt, value);
        file = temp;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        this.file = fileName;
    }

    public String getFileName() {
        return fileName;
    }

}
