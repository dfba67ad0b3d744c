/*
 * List adapter for a dialog of contact entries. Each row is bound from an AbstractNewCommand and
 * set up either as an email row or as a call row with an optional video button. Every click
 * handler runs its call or email action and then dismisses the dialog passed to the constructor.
 * Voice calls go through the platform activities facade, and video and HQ calls go through
 * VideoHandler. Email opens SmsScreen with the address as its single recipient.
 */
package com.att.video.command;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.ui.command.AbstractNewCommand;
import com.att.ui.data.IRequestCodes;
import com.att.ui.model.ContactsManager;
import com.att.ui.screen.SmsScreen;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.FontUtils;
import com.att.video.VideoHandler;

import java.util.ArrayList;

public class NewVideoMessageAdapter extends ArrayAdapter<AbstractNewCommand> {
    private static final String TAG = "NewVideoMessageAdapter";

    private Activity context;
    private ArrayList<AbstractNewCommand> items;
    /**
     * Dismissed by every click listener set in initCall and initEmail, after that listener's
     * action has run.
     */
    private Dialog dialog;

    public NewVideoMessageAdapter(Activity context, ArrayList<AbstractNewCommand> items, Dialog dialog) {
        super(context, R.layout.new_video_message_dialog_listrow, items);
        this.context = context;
        this.dialog = dialog;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        // Recycled rows keep state from earlier positions. For that reason the init methods below
        // set the visibility of the views they use and the row's click listener on every bind.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.new_video_message_dialog_listrow, null);
        }

        final AbstractNewCommand newCommand = items.get(position);

        v.setTag(newCommand.getMsisdn());

        final String realNumber = ContactsManager.getInstance().getOriginalMSISDNNumberAfterUndercoratedAndTrim(
                newCommand.getMsisdn());
        final boolean isEmail = TextUtils.isEmpty(realNumber) && ContactUtils.isEmail(newCommand.getTitle());

        if (isEmail) {
            initEmail(v, newCommand.getTitle());
        } else {
            initCall(v, newCommand, realNumber);
        }

        TextView tvType = (TextView) v.findViewById(R.id.messageType);
        tvType.setTypeface(FontUtils.getCVTypeface(2, context));
        tvType.setText(newCommand.getType());

        TextView tvName = (TextView) v.findViewById(R.id.number);
        tvName.setTypeface(FontUtils.getCVTypeface(2, context));

        tvName.setText(newCommand.getTitle());

        // The row is clickable, so its own listener receives taps. It is not focusable in touch
        // mode.
        v.setFocusable(true);
        v.setFocusableInTouchMode(false);
        v.setClickable(true);

        return v;
    }

    /**
     * Tapping the call icon or the name header places a voice call. Tapping the video button
     * places a video call on the same undecorated number.
     */
    private void initCall(View v, AbstractNewCommand newCommand, final String realNumber) {
        ImageButton callVideo = (ImageButton) v.findViewById(R.id.callVideo);
        ImageView callVideoLine = (ImageView) v.findViewById(R.id.callVideoLine);
        ImageButton callIcon = (ImageButton) v.findViewById(R.id.callIcon);

        ImageButton emailIcon = (ImageButton) v.findViewById(R.id.emailIcon);
        LinearLayout headerLayout = (LinearLayout) v.findViewById(R.id.name_number);

        // hide email icon in any case
        emailIcon.setVisibility(View.GONE);

        callVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callVideo(realNumber);
                dialog.dismiss();
            }
        });

        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callIcon(realNumber);
                dialog.dismiss();
            }
        });

        callIcon.setVisibility(View.VISIBLE);
        callIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callIcon(realNumber);
                dialog.dismiss();
            }
        });

        // With video support both buttons are shown and the row has no listener, so a tap must
        // land on a button or the header. Without video support a tap anywhere on the row also
        // places a voice call.
        if (newCommand.isSupportVideo()) {
            callVideoLine.setVisibility(View.VISIBLE);
            callVideo.setVisibility(View.VISIBLE);
            // remove event only for row to avoid single event for call and video call buttons
            v.setOnClickListener(null);
        } else {
            callVideoLine.setVisibility(View.GONE);
            callVideo.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixel values, so this offset for the lone call icon is not scaled
            // to screen density.
            layoutParams.setMargins(10, 15, 0, 10);
            callIcon.setLayoutParams(layoutParams);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callIcon(realNumber);
                    dialog.dismiss();
                }
            });
        }

    }

	/**
	 * Hides the three call views and shows only the email icon.
	 */
	private void initEmail(View v, final String email) {
		ImageButton callVideo = (ImageButton) v.findViewById(R.id.callVideo);
		ImageView callVideoLine = (ImageView) v.findViewById(R.id.callVideoLine);
		ImageButton callIcon = (ImageButton) v.findViewById(R.id.callIcon);

		ImageButton emailIcon = (ImageButton) v.findViewById(R.id.emailIcon);
		LinearLayout headerLayout = (LinearLayout) v.findViewById(R.id.name_number);

		// hide other stuff
		callVideo.setVisibility(View.GONE);
		callVideoLine.setVisibility(View.GONE);
		callIcon.setVisibility(View.GONE);

		// set email icon
		emailIcon.setVisibility(View.VISIBLE);
		// One listener is shared, so the icon, the header and the whole row all open the same
		// message screen.
		final View.OnClickListener emailClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				emailClick(email);
				dialog.dismiss();
			}
		};
		emailIcon.setOnClickListener(emailClickListener);
		headerLayout.setOnClickListener(emailClickListener);
		v.setOnClickListener(emailClickListener);
	}

	private void emailClick(final String email) {
		// The address passes through getUndecoratedPhoneNumber and is wrapped in a one-element
		// array. This matches the shape the call commands read from recipients with
		// getStringArray.
		final String[] number = {ContactUtils.getUndecoratedPhoneNumber(email)} ;

		Intent intent = new Intent();
		intent.setClass(context, SmsScreen.class);
		intent.putExtra("recipients", number);
		intent.putExtra("FROM_CONTACT", true);

		context.startActivity(intent);
	}

    public void callIcon(String number) {
        Log.i(TAG, "callIcon:" + number);

        PlatformActivitiesFacade platformFacade = EncoreApplication.getInstance()
                .getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);

        // Uses the result-returning facade call, tagged with IRequestCodes.CALL_CONTACT.
        // NewCallDataVideoCommand uses the plain callContact instead.
        platformFacade.callContactWithResult(context, number, IRequestCodes.CALL_CONTACT);
    }

    public void callVideo(String number) {
        Log.i(TAG, "callVideo:" + number);

		// The number here is the trimmed, undecorated form computed in getView, not the raw
		// msisdn.
		VideoHandler.getInstance().makeVideoCall(number);
	}

	public void callHqVoiceCall(String number) {
		Log.i(TAG, "callHqVoiceCall:" + number);

		// Places an HQ voice call through VideoHandler with the number exactly as given.
		VideoHandler.getInstance().makeHQCall(number);
	}
}
