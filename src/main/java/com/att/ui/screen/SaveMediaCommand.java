/*
 * Saves one message attachment, given by a content or file URI, into a folder on the device and
 * reports the outcome. runCommand asks for storage roots and shows a choice dialog or a plain
 * confirm dialog; the chosen destination goes to the SaveFile background task, which runs
 * saveAttachment. saveAttachment checks paths and free space, cleans the name, picks a counter
 * name when one is taken and copies the bytes. It leaves fileName, dstPath and saveDestination for
 * onPostExecute to read for the media scan and toast. The static moveFilesToPhone path separately
 * moves files from an app-private folder into the phone-memory folder and records attempts in
 * settings.
 */
package com.att.ui.screen;

import a_vcard.android.text.TextUtils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.ui.command.AbstractNewCommand;
import com.att.ui.utils.FileUtils;
import com.att.ui.utils.Utils;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.mms.MMSCompress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class SaveMediaCommand extends AbstractNewCommand {

    private static final String TAG = "SaveMediaCommand";
    /**
     * Appended to the external card root from getExternalSDCardPath; moveFilesToPhone also reuses
     * it to build its private source folder.
     */
    private static final String SD_CARD_PATH = "/download/";
    /**
     * Appended to Environment.getExternalStorageDirectory(), which this class treats as phone
     * memory.
     */
    private static final String PHONE_MEM_PATH = "/ATTMessages";
    /**
     * Matches the first radio button (SD card) in showSaveToDialog.
     */
    private static final int SAVE_TO_SD = 0;
    private static final int SAVE_TO_PHONE = 1;

    /**
     * Used with String.matches, so the whole text must be digits; an empty string also matches.
     */
    private static String REGEX_NUMBER = "([0-9]*)$";

    private Uri mediaUri = null;
    private String mimeType = null;
    private String fileName = null;
    private Context context = null;
    /**
     * Full path of the last saved file; written by saveAttachment on the worker thread, read by
     * onPostExecute for the scan broadcast.
     */
    String dstPath = null;
    /**
     * Storage roots from Utils.getMemoryPaths, kept so getExternalSDCardPath can pick the root
     * that is not the primary one.
     */
    ArrayList<String> paths = null;
    /**
     * Destination actually used, which differs from the requested one after a fallback to phone
     * memory.
     */
    private int saveDestination;

    public SaveMediaCommand(Context context, Uri media, String mimeType, String fileName) {
        super(context, R.string.save);

        this.mediaUri = media;
        this.mimeType = mimeType;
        this.fileName = fileName;
        this.context = context;
    }

    @Override
    public void runCommand(Bundle args) {
        // An empty or null result means there is nowhere to save, so only the error dialog is
        // shown.
        paths = Utils.getMemoryPaths();

        if (paths == null || paths.size() == 0) {
            showErrorDialog();
        } else {
            boolean isExternalSDCardMounted = false;
            // Exactly two roots are taken as primary storage plus a mounted card; one root, or
            // more than two, offers phone memory only.
            if (paths.size() == 2) {
                isExternalSDCardMounted = true;
            }

            Log.i(TAG, "saveAttachmentToDisc - fileName = : " + this.fileName + " , media URI = " + this.mediaUri);
            // check which dialog should show
            if (isExternalSDCardMounted) {
                showSaveToDialog();
            } else {
                showSaveFileDialog();
            }
        }
    }

    /**
     * Save attachment to SD-card + file extension
     *
     * @param destination {@link #SAVE_TO_SD} or {@link #SAVE_TO_PHONE}
     * @return {@code true} if successfully to saved; {@code false} otherwise
     */
    private boolean saveAttachment(final int destination) {

        boolean result = false;
        // Set before any check so SaveFile reads a value even when the save fails early.
        saveDestination = destination;
        // get the path of the file
        File origFilePath = new File(mediaUri.getPath());
        // Both destinations hang off this root, so an empty value skips everything and the method
        // returns false.
        String sdCardPath = Environment.getExternalStorageDirectory().toString();

        if (!TextUtils.isEmpty(sdCardPath)) {
            //
            // check if source file exists and is readable
            // check if destination dir exists, try to create it otherwise
            // check if there is sufficient space on the External Memory
            //

            File dstDir;
            if (destination == SAVE_TO_PHONE) {
                dstDir = new File(sdCardPath + PHONE_MEM_PATH);
            } else {
                String dstDirPath = getExternalSDCardPath(sdCardPath);
                dstDir = new File(dstDirPath + SD_CARD_PATH);
            }

            boolean pathsOk = checkFilePaths(destination, mediaUri, origFilePath, dstDir);
            // If the SD card folder cannot be created, or the source check fails, the phone-memory
            // folder is tried with the same checks. The space check and the toast then use phone
            // memory.
            if (!pathsOk && destination != SAVE_TO_PHONE) {
                // fall back to the phone memory folder
                saveDestination = SAVE_TO_PHONE;
                dstDir = new File(sdCardPath + PHONE_MEM_PATH);
                // The destination argument does not select the folder here; dstDir does, so this
                // re-runs the same checks against the phone folder.
                pathsOk = checkFilePaths(destination, mediaUri, origFilePath, dstDir);
            }

            if (pathsOk == true) {
                // Free space is measured on the memory that saveDestination now names, so a
                // fallback checks phone memory.
                if (checkAvailableSpace(saveDestination) == true) {
                    // Assumed true from here; each failure below resets it, and the early returns
                    // still pass through finally.
                    result = true;
                    InputStream in = null;
                    FileOutputStream out = null;
                    try {
                        //
                        // Check if filename contains path
                        // Take only name
                        //
                        fileName = new File(Uri.parse(fileName).getLastPathSegment()).getName();
                        // Taking the last path segment strips directories, e.g. "dir/sub/pic.jpg"
                        // becomes "pic.jpg"; "." and ".." would name a directory, so they are
                        // refused.
                        if (fileName.equals(".") || fileName.equals("..")) {
                            result = false;
                            return result;
                        }
                        fileName = addExtentionIfNeed(fileName);
                        //
                        // check if file exists in destination folder
                        // if so - pick the next free name with a counter
                        //
                        File newFile = new File(dstDir, fileName);

                        if (newFile.exists() == true) {
                            // Returns null when the counter cannot be worked out, which ends the
                            // save as a failure.
                            String newName = getFileName(fileName, dstDir);
                            Log.i(TAG, "saveAttachment - newName = : " + newName);
                            if (TextUtils.isEmpty(newName)) {
                                result = false;
                                return result;
                            } else {
                                fileName = newName;
                            }
                        }
                        else {
                            // The extension was already added above, so this leaves the name
                            // unchanged.
                            fileName = addExtentionIfNeed(fileName);
                        }

                        // Content URIs are read through the resolver. Any other scheme is read as
                        // a plain file at the URI's decoded path.
                        if (mediaUri.getScheme().equals("content")) {
                            in = context.getContentResolver().openInputStream(mediaUri);
                        } else {
                            in = new FileInputStream(origFilePath);
                        }

                        // Written under the final, possibly counter-suffixed, name; an existing
                        // file of that name would be truncated.
                        out = new FileOutputStream(new File(dstDir, fileName));
                        FileUtils.copyFile(in, out);

                        // Only set after a full copy, so onPostExecute scans exactly the written
                        // file.
                        dstPath = dstDir.toString()+ "/" + fileName;

                    } catch (IOException ioe) {
                        result = false;
                        Log.e(TAG, "Save file failed: " + ioe.getMessage());
                    } finally {
                        closeStreamFiles(in, out);
                    }
                }
            }

        }

        return result;
    }

    /**
     * Appends "." plus the suffix the settings map gives for mimeType when the name has no dot
     * anywhere; "photo" gains a suffix while "my.photo" and "" come back unchanged.
     */
    private String addExtentionIfNeed(String fileName) {
        String ext = "";
        if (!fileName.isEmpty()) {
            // add suffix as extension to image file if not exists
            int start = fileName.lastIndexOf(".");
            if (start < 0) {
                // add extension
                ext = "." + MetaSwitchSettings.convertMimeTypeTosuffix(mimeType);
            }
            fileName = fileName + ext;
        } 
        
        return fileName;
    }

    /**
     * scan for files in destination folder and find the next sufix available
     * 
     * @param fileName
     * @param dirPath
     * @return fileName includes suffix
     */
    private String getFileName(String fileName, File dirPath) {
        // check suffix, if not exists - add
        String counterStr = null;
        String result;
        String counterPart= null;
        //
        // remove extension before re-set the fileName with counter
        // e.g. image.jpg -> fName = image
        //
        int start = fileName.lastIndexOf(".");

        String ext = "";

        // No dot: the whole name is the base and the extension comes from mimeType, as in
        // addExtentionIfNeed.
        if (start < 0) {
            start = fileName.length();
            ext = "." + MetaSwitchSettings.convertMimeTypeTosuffix(mimeType);
        }
        else {
            ext = fileName.substring(start);
        }

        String fName = fileName.substring(0, start);

        DirFilter dirFilter = new DirFilter(fName, ext);
        // Lists only files named like "<base>_<digits><ext>" other than fileName itself; see
        // DirFilter.
        String[] children = dirPath.list(dirFilter);

        if (children == null || children.length == 0) {
            // No numbered copy yet, so "image.jpg" becomes "image_1.jpg".
            counterStr = "1";
        }
        else {
            if (children.length > 1) {
                try {
                    // Sorts in descending counter order so children[0] holds the highest; a single
                    // match needs no sort.
                    Arrays.sort(children, new Comparator<String>() {
                        public int compare(String arg0, String arg1) throws NumberFormatException {
                            Log.i(TAG, "getFileName - Sort - Comperator: arg0 = "+ arg0 + ", arg1 = "+ arg1);

                            // remove extension, path, and text before counter
                            String arg0_n = arg0.replaceAll(".+_", "").replaceFirst("\\.\\S+", "");
                            String arg1_n = arg1.replaceAll(".+_", "").replaceFirst("\\.\\S+", "");

                            Log.i(TAG, "getFileName - Sort - Comperator - to compare: arg0 = "+ arg0_n + ", arg1 = "+ arg1_n);

                            return Integer.parseInt(arg0_n) > Integer.parseInt(arg1_n) ? -1 : Integer.parseInt(arg0_n) == Integer.parseInt(arg1_n) ? 0 : 1;
                        }
                    });
                }
                catch (NumberFormatException e) {
                    // A counter that does not parse as an int makes the whole name lookup fail
                    // rather than guess.
                    Log.e(TAG, "getFileName - Sort - Comperator - failed to convert String to num: "+ e.getMessage());
                    return null;
                }
            }
            // children[0] contains the highest name number
            int end_of_filename = children[0].lastIndexOf(".");

            if (end_of_filename < 0) {
                end_of_filename = children[0].length();
            }

            // Text between the last underscore and the last dot; for "image_3.jpg" this is "3", so
            // the new name becomes "image_4.jpg".
            counterPart = children[0].substring(children[0].lastIndexOf("_") + 1,end_of_filename);
            Log.i(TAG, "getFileName - last name = : "+ children[0] +  " , counterPart = " + counterPart);

            try {
                int counter = Integer.parseInt(counterPart);
                counter++;
                counterStr = String.format("%d", counter);
            }
            catch (NumberFormatException e) {
                // counterStr stays null here, which the check below turns into a null result.
                Log.e(TAG, "Catched NumberFormatException", e);
            }
        }

        if (!TextUtils.isEmpty(counterStr)) {
            result = fName +"_"+ counterStr + ext;
        } else {
            result = null;
            Log.e(TAG, "getFileName : cannot compute counter for fileName " + fileName);
        }

        return result;
    }


    /**
     * Check source and destination file paths
     */
    private static boolean checkFilePaths(int destination, Uri origContentUri, File origFilePath, File dstDir) {

        boolean result = false;
        //
        // check if destination dir exists, if not - try to create it by hierarchy
        //
        if (!dstDir.exists() && !new File(dstDir.toString()).mkdirs()) {
            Log.e(TAG, "Can't create destination directory " + dstDir.toString());
        }
        else if (origContentUri != null && origContentUri.getScheme().contains("content")) {
            // content URIs are not checked on the file system
            result = true;
        }
        else {
            Log.i(TAG, "checkFilePaths - origFilePath = : " + origFilePath.toString() + " , dstDir = " + dstDir.toString());
            //
            // check source file exists and is readable
            //
            if (!origFilePath.exists()) {
                Log.e(TAG, "Can't find source file " + origFilePath.getAbsolutePath());
            }
            else if (!origFilePath.canRead()) {
                Log.e(TAG, "Can't read source file " + origFilePath.getAbsolutePath());
            }
            else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Compares the size MMSCompress reports for the media URI with the free space of the chosen
     * memory; equal values fail because the check is strictly less-than.
     */
    boolean checkAvailableSpace(int destination) {
        boolean result = false;
        long origFileSize = MMSCompress.getOriginalImageSize(mediaUri.toString());
        long availableSpace;
        if (destination == SAVE_TO_SD) {
            availableSpace = Utils.getSDcardFreeSpace();
        }
        else {
            availableSpace = Utils.getPhoneMemoryFreeSpace();
        }

        Log.i(TAG, "checkAvailableSpace - origFileSize = : " + origFileSize + " , availableSpace = " + availableSpace);

        if (origFileSize < availableSpace) {
            result = true;
        }

        return result;
    }


    /**
     * Returns the first stored root that differs, ignoring case, from the primary storage path, or
     * null when none differs.
     */
    private String getExternalSDCardPath(String internalSDCarfdPath) {
        String dstDirPath = null;
        for (String path : paths) {
            if (!path.equalsIgnoreCase(internalSDCarfdPath)) {
                dstDirPath = path;
                break;
            }
        }
        return dstDirPath;
    }

    /**
     * Closes each stream on its own so a failure closing the input still lets the output close.
     */
    private static void closeStreamFiles(InputStream in, FileOutputStream out) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ioe) {
                Log.e(TAG, "Catched IOException", ioe);
            }
        }

        if (out != null) {
            try {
                out.close();
            } catch (IOException ioe) {
                Log.e(TAG, "Catched IOException", ioe);
            }
        }
    }

    /**
     * Shows a dialog that lets the user choose where to save the file.
     */
    private void showSaveToDialog() {
        // Radio button 1 is the SD card option; the two secondary handlers are empty, so only the
        // primary button starts a save.
        AlertDlgWithRadioButton ad = new AlertDlgWithRadioButton(context, R.string.save_to, 0, R.string.sd_card, true, R.string.phone, true, R.string.save, R.string.Cancel, new AlertDlgInterface() {

            @Override
            public void handleSecondary2Button(View v, boolean radioButton1IsChecked) {

            }

            @Override
            public void handleSecondary1Button(View v, boolean radioButton1IsChecked) {

            }

            @Override
            public void handlePrimaryButton(View v, boolean radioButton1IsChecked) {
                SaveFile saveFile = new SaveFile(context);
                if (radioButton1IsChecked) {
                    saveFile.execute(new Integer[] { SAVE_TO_SD });
                } else {
                    saveFile.execute(new Integer[] { SAVE_TO_PHONE });
                }
            }
        });
        ad.show();
    }

    private void showSaveFileDialog() {
        AlertDlg.Builder builder = new AlertDlg.Builder(context);
        AlertDlg ad = builder.addTitle(context.getString(R.string.save_file_title)).addBody(context.getString(R.string.save_file_question))
                .addPrimaryButton(context.getString(R.string.save)).addSecondaryButton1(context.getString(R.string.cancel)).build();
        ad.setAlertDlgInterface(new AlertDlgInterface() {
            @Override
            public void handlePrimaryButton(View v, boolean checkBoxIsChecked) {
                SaveFile saveFile = new SaveFile(context);
                // Without a second storage root only phone memory is offered.
                saveFile.execute(new Integer[] { SAVE_TO_PHONE });
            }

            @Override
            public void handleSecondary1Button(View v, boolean checkBoxIsChecked) {

            }

            @Override
            public void handleSecondary2Button(View v, boolean checkBoxIsChecked) {

            }
        });
        ad.show();
    }

    /**
     * Shows a dialog that alert user upon failure to save.
     */
    private void showErrorDialog() {
        AlertIconDlg aid = new AlertIconDlg(context, R.drawable.error_popup_icon, R.string.could_not_save_file_title, R.string.could_not_save_file_text, R.string.ok, 0, 0, new AlertDlgInterface() {

            @Override
            public void handleSecondary2Button(View v, boolean checkBoxIsChecked) {
                Log.d(TAG, "handleSecondary2Button");
            }

            @Override
            public void handleSecondary1Button(View v, boolean checkBoxIsChecked) {
                Log.d(TAG, "handleSecondary1Button");
            }

            @Override
            public void handlePrimaryButton(View v, boolean checkBoxIsChecked) {
                Log.d(TAG, "handlePrimaryButton");
            }
        });
        aid.show();
    }

    /**
     * Runs saveAttachment off the UI thread and reports the result on it; shares fileName, dstPath
     * and saveDestination with the outer command.
     */
    private class SaveFile extends AsyncTask<Integer, Void, Boolean> {
        private Context context;
        private int destination;

        public SaveFile(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Integer... pDestination) {
            Thread.currentThread().setName("SaveFile");

            this.destination = pDestination[0];
            boolean saved = saveAttachment(destination);
            // Replaces the requested destination with saveDestination so the toast names where the
            // file really went after a fallback.
            this.destination = saveDestination;
            return saved;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                showErrorDialog();

            } else {

                // Asks the media scanner to index the new file so galleries can show it.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + dstPath)));

                Toast confirmationMessage = null;
                // fileName already holds the final counter-suffixed name set by saveAttachment.
                String savedFile = context.getText(R.string.file) + fileName;
                switch (destination) {
                    case SAVE_TO_SD:
                        confirmationMessage = Toast.makeText(context, savedFile + context.getText(R.string.saved_to_sd_card), Toast.LENGTH_LONG);
                        break;
                    case SAVE_TO_PHONE:
                        confirmationMessage = Toast.makeText(context, savedFile + context.getText(R.string.saved_to_phone_memory), Toast.LENGTH_LONG);
                        break;

                    default:
                        break;
                }

                if (confirmationMessage != null) {

                    confirmationMessage.show();
                }
            }
        }

    }

    /**
     * Filter fill for the folder list
     */
    private class DirFilter implements FilenameFilter {

        String ext = null;
        String fName = null;

        public DirFilter(String fName, String ext) {
            this.ext = ext;
            this.fName = fName;
        }

        /*
         *
         * the list that return will only contain files which name pattern is <ImageName>_<CounterNumber>.<ext>
         *
         * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
         */
        @Override
        public boolean accept(File dir, String file) {

            Log.i(TAG, "getFileName - DirFilter - file = " +file);

            // Besides the prefix and suffix, the text after fName plus one character and before
            // ext must be all digits; for fName "image" and ext ".jpg", "image_3.jpg" passes and
            // "image.jpg" is excluded as fileName itself. The fileName tested is the outer
            // command's field.
            return !file.equals(fileName) && file.startsWith(fName) && file.endsWith(ext) && file.substring(fName.length() + 1, file.length() - ext.length()).matches(REGEX_NUMBER);
        }
    }



    /**
     * Moves files from filesDir/Encore/download/ to the phone-memory folder in the background; a
     * missing source folder stores 3 under move_media_num_trials, the same value a successful move
     * writes.
     */
    public static void moveFilesToPhone() {

        File origFilePath = new File(EncoreApplication.getContext().getFilesDir().toString() + "/Encore" + SD_CARD_PATH);

        if (!origFilePath.exists()) {
            MetaSwitchSettings.INSTANCE.saveInSettings("move_media_num_trials", 3L, true);
        } else {
            String sdCardPath = Environment.getExternalStorageDirectory().toString();
            if (!TextUtils.isEmpty(sdCardPath)) {
                // check source file if exists and readable
                // check destination dir if exists
                File dstDir = new File(sdCardPath + PHONE_MEM_PATH);

                // A null URI skips the content shortcut, so the source folder must exist and be
                // readable.
                if (checkFilePaths(SAVE_TO_PHONE, null, origFilePath, dstDir) == true) {

                    MoveFiles moveFiles = new MoveFiles(EncoreApplication.getContext(), origFilePath, dstDir);
                    moveFiles.execute(new Integer[0]);
                }
            }
        }
    }

    /**
     * Runs the folder move in the background and updates the move_media_num_trials counter from
     * the result.
     */
    private static class MoveFiles extends AsyncTask<Integer, Void, Boolean> {
        private Context context;
        private File fromDir;
        private File toDir;

        public MoveFiles(Context context, File from, File to) {
            this.context = context;
            this.fromDir = from;
            this.toDir = to;
        }

        @Override
        protected Boolean doInBackground(Integer... pDestination) {
            Thread.currentThread().setName("MoveFiles");

            return moveFromPhoneMemeoryToInternalSDCard(fromDir, toDir);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            MetaSwitchSettings settings = MetaSwitchSettings.INSTANCE;

            if (!result) {
                // if failed - count the trial
                long numTrails = settings.getLongFromSettings("move_media_num_trials", 0L);
                numTrails++;
                // The stored count stops rising at 3: a stored 3 gives 4, which is not saved.
                if (numTrails <= 3) {
                    settings.saveInSettings("move_media_num_trials", numTrails, true);
                }
            } else {
                try {
                    // The SecurityException is caught so a refused rescan broadcast does not stop
                    // the counter update below.
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                } catch (SecurityException e) {
                    Log.e(TAG, "Failed to request media rescan: " + e.getMessage());
                }
                settings.saveInSettings("move_media_num_trials", 3L, true);
            }
        }
    }

    /**
     * Copies each file not yet present at the destination, deletes the source after a successful
     * copy and returns false if any copy failed.
     */
    private static boolean moveFromPhoneMemeoryToInternalSDCard(File origFilePath, File dstDir) {
        String[] files = origFilePath.list();
        boolean finalRes = true;

        for (String name : files) {
            File moveTo = new File(dstDir.getAbsolutePath() + "/" + name);
            boolean res = !moveTo.exists();
            File toMove = new File(origFilePath.getAbsolutePath() + "/" + name);
            // An existing file at the destination is never overwritten. res is false then, so the
            // source copy is kept.
            if (!moveTo.exists()) {

                InputStream in = null;
                FileOutputStream out = null;
                try {
                    in = new FileInputStream(toMove);
                    out = new FileOutputStream(moveTo);
                    FileUtils.copyFile(in, out);
                    res = true;
                    Log.i(TAG, "moveFromPhoneMemeoryToInternalSDCard - File " + toMove.getAbsolutePath() + " moved to " + moveTo.getAbsolutePath());
                }
                catch (IOException e) {
                    Log.e(TAG, "Move file failed: "+ e);
                    // Removes a partial copy so a later attempt does not find it and skip the
                    // file.
                    moveTo.delete();
                    res = false;
                    finalRes = false;
                    Log.i(TAG, "moveFromPhoneMemeoryToInternalSDCard - File " + toMove.getAbsolutePath() + " falied to move ");
                }
                finally {
                    closeStreamFiles(in, out);
                }
            }

            if (res) {
                if (toMove.delete()) {
                    Log.i(TAG, "moveFromPhoneMemeoryToInternalSDCard - File " + toMove.getAbsolutePath() + " deleted");
                }
            }
        }

        // An emptied source folder is removed and counts as success, including one that held no
        // files to begin with.
        if (origFilePath.list().length == 0) {
            Log.i(TAG, "moveFromPhoneMemeoryToInternalSDCard - folder " + origFilePath.getAbsolutePath() + " deleted");
            origFilePath.delete();
            finalRes = true;
        }

        return finalRes;
    }
}
