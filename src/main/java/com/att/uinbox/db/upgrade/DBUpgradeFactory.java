/*
 * Chooses the schema upgrade steps needed to move a database from one version to another and
 * returns them as one DBUpgrade. Each versioned step is added only when its target version is
 * above the old version and at or below the new one. The steps are appended to the inner list of a
 * single AsyncComplexUpgrade in ascending version order, with RecreateTriggersAndIndices added on
 * every call.
 */
package com.att.uinbox.db.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.att.logger.Log;

import java.util.ArrayList;

/**
 * The Class DBUpgradeFactory.
 */
public final class DBUpgradeFactory {

    /** The Constant TAG. */
    private static final String TAG = "DBUpgradeFactory";

    /**
     * Builds the upgrade script for the given version range.
     *
     * @param oldVer the old ver
     * @param newVer the new ver
     * @return the dB upgrade script
     */
    public final static DBUpgrade getDBUpgradeScript(int oldVer, int newVer) { //NOSONAR
        Log.i(TAG, "getDBUpgradeScript() oldVersion = " + oldVer + " newVersion = " + newVer);

        AsyncComplexUpgrade script = new AsyncComplexUpgrade();
        // Steps are appended straight to the composite's own list, so the returned script carries
        // them with no copy step.
        ArrayList<DBUpgrade> scriptList = script.innerUpgradeScripts;

        // The pattern for every block: a step for version N is added when oldVer < N <= newVer.
        // For example, oldVer 7 and newVer 10 add the 8, 9 and 10 steps but not those for 4, 7 or
        // 11.
        if (oldVer < 4 && newVer >= 4) {
            scriptList.add(new FixAggregationUpgrade());
        }

        if (oldVer < 7 && newVer >= 7) {
            scriptList.add(new NewThreadsSchema());
        }

        // This step has no version check, so it sits between the version 7 and version 8 steps.
        // For oldVer 20 and newVer 20, or for a downgrade, it is the only entry.
        scriptList.add(new RecreateTriggersAndIndices());

        // Within one version the steps keep the order written here, so the triggers are recreated
        // after the subject column and the ALU table are added.
        if (oldVer < 8 && newVer >= 8) {
            scriptList.add(new AddSubjectColumnToMessagesTable());
            scriptList.add(new CreateAluMessagesTable());
            scriptList.add(new RecreateMessageTableTriggers());
        }

        if (oldVer < 9 && newVer >= 9) {
            scriptList.add(new AddUnreadCountToThreadFilterTable());
        }

        if (oldVer < 10 && newVer >= 10) {
            scriptList.add(new AddParticipantsLookupsColumnToMessagesTable());
            scriptList.add(new UpdateLookupInThreadsTable());
        }

        if(oldVer < 11 && newVer >= 11){
            scriptList.add(new SetDeadStatusToInconsistThread());
            scriptList.add(new RemoveIncosistContactLookups());

        }

        if (oldVer < 12 && newVer >= 12) {
            scriptList.add(new CreateUnReconcileMsgTable());
            scriptList.add(new CreateSegmentTable());
            scriptList.add(new AddIsSegmentedColumnToMessagesTable());
            scriptList.add(new UpdateAllAddressFields());
        }

        if(oldVer < 13 && newVer >= 13) {
            scriptList.add(new AddSpamColumnToMessagesTable());
            scriptList.add(new AddSpamColumnToThreadsTable());
            scriptList.add(new RecreateTriggersForSpam());
        }

        if(oldVer < 14 && newVer >= 14) {
            scriptList.add(new RemoveDuplicateBackendIdsFromUnreconciledMsgs());
        }

        if (oldVer < 15 && newVer >= 15) {
            scriptList.add(new AddColumnsToUnreconciledMsgs());
            scriptList.add(new PrepareDBUpgradeForNewCPMImplementation());
        }

        if(oldVer < 16 && newVer >= 16) {
            scriptList.add(new AddThreadNameColumnToThreadsTable());
            scriptList.add(new RemoveDubleVcalVcardData());
        }

        // The has_draft column step comes before the two update steps listed after it.
        if(oldVer < 17 && newVer >= 17) {
            scriptList.add(new AddHasDraftToThreadsTable());
            scriptList.add(new UpdateHasDraftInThreadsTable());
            scriptList.add(new UpdateDraftStatusInMessagesTable());
            scriptList.add(new AddThumbColumnToAttachmentsTable());
        }

        if(oldVer < 18 && newVer >= 18) {
            scriptList.add(new RemoveAllDraftsWithoutRecipientExceptLastDraft());
            scriptList.add(new AddHasDraftToViews());
        }

        if(oldVer < 19 && newVer >= 19) {
            scriptList.add(new AddSystemDeletedCulumnToMessagesTable());
        }

        // add 'watson_transcription' column to 'alu_vm_messages' table
        if(oldVer < 20 && newVer >= 20) {
            scriptList.add(new AddWatsonTranscriptionToALUMessagesTbl());
        }

        if (scriptList.isEmpty()) {
            return NullObjectHolder.NULL; // notice usage of NULL object here
        }

        return script;
    }

    /**
     * Holds one shared upgrade whose upgrade method does nothing; the JVM creates it when the
     * holder class is first used.
     */
    static final class NullObjectHolder {

        static final DBUpgrade NULL = new DBUpgrade() {

            @Override
            public void upgrade(SQLiteDatabase db, Context ctx) {
                // empty
            }
        };
    }

}
