/*
 * Removes messages flagged locally as deleted from the server in two IMAP steps: a UID STORE that
 * adds the \Deleted flag to every UID the local ALU messages table reports as marked, then an
 * EXPUNGE. execute runs the store step first and expunges only when it returns 1. The UIDs
 * reported back by a successful store are kept in a field, so the expunge step can remove exactly
 * those rows from the local table. Both steps return 1 for success, 2 for a server refusal and 3
 * for any other response code; the store step also returns 4 when nothing is marked.
 */
package com.att.uinbox.protocol.alu.control.operations;

import android.content.Context;

import com.att.logger.Log;
import com.att.uinbox.db.MBox;
import com.att.uinbox.protocol.alu.protocol.response.ImapResponse;
import com.att.uinbox.protocol.alu.protocol.response.StoreResponse;

import java.util.Iterator;
import java.util.Set;

/**
 * This class represents the DELETE operation.
 */
public class DeleteOperation extends Operation {

    private static final String TAG = "DeleteOperation";
    /**
     * Set only when the STORE step succeeds and read by expunge, so expunge must follow a
     * successful deleteMessages on the same instance.
     */
    private Set<Long> deletedUids;

    /**
     * Class constructor.
     *
     * @param context
     *            - Application context
     */
    public DeleteOperation(Context context) {
        super(context);
        type = OperationTypes.DELETE;
    }

    @Override
    public int execute() {
        int result = deleteMessages();
        // 1 - the messages were marked as deleted, expunge them
        if (result == 1) {
            result = expunge();
        }
        // Codes 2, 3 and 4 from the store step are returned unchanged and no EXPUNGE is sent.
        return result;
    }

    /**
     * This method performs the delete operation as part of ALU-protocol
     */
    private int deleteMessages() {

        Log.d(TAG, "DeleteOperation.deleteMessages()");
        int result = 1;

        Set<Long> markedAsDeletedMessagesUIDs = MBox.getInstance()
                .getALUMessagesDB().getMarkedAsDeletedMessages();
        if (markedAsDeletedMessagesUIDs == null
                || markedAsDeletedMessagesUIDs.size() == 0) {
            // nothing to delete
            return 4;
        }

        Iterator<Long> iterator = markedAsDeletedMessagesUIDs.iterator();

        String command = "";
        command += "ATT_VVM__ " + "UID STORE ";

        // Commas go only between UIDs, so marked UIDs {7, 9} produce "ATT_VVM__ UID STORE 7,9
        // +FLAGS (\Deleted)\r\n".
        while (iterator.hasNext()) {
            command += iterator.next();

            if (iterator.hasNext()) {
                command += ',';
            }
        }
        command += " +FLAGS (\\Deleted)\r\n";

        ImapResponse deleteOperationResponse = executeIMAP4Command(
                (byte) 3, command.getBytes());

        int response = deleteOperationResponse.getResult();
        if (response == 0) {
            deletedUids = ((StoreResponse) deleteOperationResponse)
                    .getDeletedUids();
            Log.d(TAG,
                    "DeleteOperation.deleteMessages() completed successfully");
        } else if (response == 1) {
            Log.d(TAG, "DeleteOperation.deleteMessages() failed");
            result = 2;
        } else {
            Log.d(TAG,
                    "DeleteOperation.deleteMessages() failed due to a network error");
            result = 3;
        }
        return result;
    }

    /**
     * This method performs the expunge operation as part of ALU-protocol
     */
    private int expunge() {
        Log.d(TAG, "DeleteOperation.expunge()");

        int result = 1;

        String command = "";
        command += "ATT_VVM__ " + "EXPUNGE\r\n";

        ImapResponse expungeOperationResponse = executeIMAP4Command(
                (byte) 5, command.getBytes());

        int response = expungeOperationResponse.getResult();

        Log.d(TAG, "DeleteOperation.expunge() - response is: "
            + expungeOperationResponse);

        if (response == 0) {
            Log.d(TAG,
                    "DeleteOperation.expunge()completed successfully");
            // update ALU table - remove the messages that were marked as
            // deleted,
            // these messages are now expunged
            MBox.getInstance().getALUMessagesDB()
                    .deleteMessages(deletedUids);
            Log.d(TAG,
                    "DeleteOperation.expunge() - deleted from ALU Table uids"
                            + deletedUids);

        } else if (response == 1) {
            Log.e(TAG,
                    "DeleteOperation.expunge() failed");
            result = 2;
        } else {
            Log.e(TAG,
                    "DeleteOperation.expunge() failed due to a network error");
            result = 3;
        }

        return result;
    }
}
