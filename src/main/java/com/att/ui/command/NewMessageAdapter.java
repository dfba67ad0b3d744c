/*
 * Shows a dialog list of new-message commands, one row per command with its icon and a label, and
 * runs the command and dismisses the dialog when a clickable row is tapped. getView inflates the
 * row layout for each row it creates and saves that layout's minimum height and padding in fields,
 * so rows with an icon can be reset to those values after a recycled row was resized for an
 * iconless command. The label comes from the command's intent extras if present, then from its
 * name and value, then from its string resource. While video is not provisioned, commands that can
 * be disabled are dimmed and made unclickable.
 */
package com.att.ui.command;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.ui.utils.FontUtils;
import com.att.video.VideoHandler;

import java.util.ArrayList;

public class NewMessageAdapter extends ArrayAdapter<AbstractNewCommand> {

	private Context context;
	private ArrayList<AbstractNewCommand> items;
	private Dialog dialog;
	private int rowMinHeight;
	private int rowPaddingLeft;
	private int rowPaddingTop;
	private int rowPaddingRight;
	private int rowPaddingBottom;

	/**
	 * The list is read by position in getView and is also the list handed to ArrayAdapter, so both
	 * see the same entries.
	 */
	public NewMessageAdapter(Context context, ArrayList<AbstractNewCommand> items, Dialog dialog) {
		super(context, R.layout.new_message_dialog_listrow, items);
		this.context = context;
		this.items = items;
		this.dialog = dialog;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final View v;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.new_message_dialog_listrow, null);
			// These values are captured only when a row is inflated. The iconless branch below
			// overwrites them on the view itself, so recycled rows depend on the copies kept here.
			rowMinHeight = v.getMinimumHeight();
			rowPaddingLeft = v.getPaddingLeft();
			rowPaddingTop = v.getPaddingTop();
			rowPaddingRight = v.getPaddingRight();
			rowPaddingBottom = v.getPaddingBottom();
		} else {
			v = convertView;
		}

		final AbstractNewCommand newCommand = items.get(position);
		Intent intent = newCommand.getIntent();

		//set message icon
		ImageView iv = (ImageView) v.findViewById(R.id.messageIcon);		
		final int iconResId = newCommand.getIconResId();

		// A resource id of zero means the command has no icon. The image is hidden, and the row
		// gets a fixed minimum height of 115 and a left-only padding of 18 pixels in place of the
		// layout's values.
		if (iconResId == 0) {
			iv.setVisibility(View.GONE);
			v.setMinimumHeight(115);
			v.setPadding(18, 0, 0, 0);
		} else {
			iv.setVisibility(View.VISIBLE);
			v.setMinimumHeight(rowMinHeight);
			v.setPadding(rowPaddingLeft, rowPaddingTop, rowPaddingRight, rowPaddingBottom);
			iv.setImageResource(iconResId);
		}

		//set message name
		TextView tv = (TextView) v.findViewById(R.id.messageName);
		String value = null;
		String type = null;

		if (intent != null) {
			value = intent.getStringExtra("value");
			type = intent.getStringExtra("type");
		}

		// Label order: a non-empty "value" extra gives "type value", for example "Mobile 5551234".
		// Otherwise a non-empty name is joined with getValue(). Otherwise the name string resource
		// is shown.
		if (!TextUtils.isEmpty(value)) {
			tv.setText(type + " " + value);
		} else if (!TextUtils.isEmpty(newCommand.getName())) {
			tv.setText(newCommand.getName() + " " + newCommand.getValue().toString());
		} else {
			tv.setText(newCommand.getNameId());
		}

		tv.setTypeface(FontUtils.getCVTypeface(2, context));

		//set the color of the elements according to visibility in the menu
		if (newCommand.isCommandCanBeDisable() && !VideoHandler.getInstance().isVideoProvisioned()) {
			// A disableable command is greyed out and made unclickable only while video is not
			// provisioned. Otherwise it is shown like any other command.
			if (!VideoHandler.getInstance().isVideoProvisioned()) {
				// we make the name gray out.
				tv.setTextColor(tv.getTextColors().withAlpha(50));
				iv.setAlpha(50);
				v.setClickable(false); 
			}
		} else {
			// show the name and icon fully opaque
			tv.setTextColor(tv.getTextColors().withAlpha(0xFFFFFFFF));
			iv.setAlpha(0xFFFFFFFF);
			// The command is stored as the row's tag so the listener reads it back from the
			// clicked view.
			v.setTag(newCommand);

			// for commands which can not be disabled
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AbstractNewCommand newMessageCommand = (AbstractNewCommand) view.getTag();
					// No arguments are passed, so each command works only from what it was
					// constructed with.
					newMessageCommand.runCommand(null);
					dialog.dismiss();
				}
			});
			v.setFocusable(true);
			v.setFocusableInTouchMode(false);
			v.setClickable(true);

		}
		return v;
	}
}
