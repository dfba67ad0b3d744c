/*
 * Builds the new-action dialog. It fills a call list and a message list through CommandUtilsVideo,
 * then passes both to NewVideoActionDlg, which this method returns without calling show.
 */
package com.att.video.command;

import android.app.Dialog;
import android.content.Context;

import com.att.ui.command.AbstractNewCommand;
import com.att.video.NewVideoActionDlg;

import java.util.ArrayList;

public class MenuCommandVideo {
	public static Dialog initDialog(Context context) {
		// get menu list
		ArrayList<AbstractNewCommand> arrayListCall = new ArrayList<AbstractNewCommand>();
		ArrayList<AbstractNewCommand> arrayList = new ArrayList<AbstractNewCommand>();
		CommandUtilsVideo.populateNewCallMessages(context, arrayListCall);
		CommandUtilsVideo.populateNewMessages(context, arrayList);
		NewVideoActionDlg newActionDialog = new NewVideoActionDlg(context,
				arrayListCall, arrayList);
		return newActionDialog;
	}
}
