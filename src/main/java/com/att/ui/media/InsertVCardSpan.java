/*
 * Turns a vCard attachment into an inline chip that shows the contact's name and, on a tap, opens
 * contact creation prefilled from the card. The constructor reads the attachment text once,
 * filters it, and parses it into a ContactStruct that both the title and onClick rely on.
 * createDrawable inflates a text row, lays it out off-screen and wraps its drawing cache as the
 * span's drawable. A long press opens a command dialog only when commands were supplied, which the
 * incoming constructor never does.
 */
package com.att.ui.media;

import a_vcard.android.syncml.pim.vcard.ContactStruct;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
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
import com.att.ui.utils.TextUtilities;
import com.att.ui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Drawable for a VCard attachment
 */
public class InsertVCardSpan extends MediaSpan implements IClickableSpan, ILongClickableSpan {
    private static final String TAG = "InsertVCardSpan";
    private static final int VCARD_ATTACHMENT_IMAGE_WIDTH_PIX = 62;
    /**
     * Parsed contact shared by the title and onClick; when the text failed the checks or did not
     * parse, this is null and a tap only logs an error.
     */
    private ContactStruct contact;
    /**
     * Commands for the long-press dialog; null means a long press does nothing.
     */
    private ArrayList<AbstractNewCommand> longClickMenuCommands;

    protected MessageManager convManager;

    /**
     * For Incoming
     * 
     * @param context
     * @param convManager
     * @param mediaUri
     * @param fileName
     */
    public InsertVCardSpan(Activity context, long attachId, MessageManager convManager, Uri mediaUri, String fileName) {
        this(context, convManager, mediaUri, fileName, false, null);
        // Assigned after delegation, so while the delegated constructor runs, attachmentId does
        // not yet hold this value; getMapKey reads it later.
        this.attachmentId = attachId;
    }

    /**
     * For Outgoing
     * 
     * @param context
     * @param convManager
     * @param mediaUri
     * @param fileName
     */
    public InsertVCardSpan(Activity context, MessageManager convManager, Uri mediaUri, String fileName, boolean isCollapsedView,
            ArrayList<AbstractNewCommand> longClickCommands) {
        super(context, mediaUri, 0, null, fileName, isCollapsedView);

        longClickMenuCommands = longClickCommands;
        this.convManager = convManager;

        // Kept local because only the parsed contact is needed once construction ends.
        StringBuilder cardData = new StringBuilder();

        String prefix = "BEGIN:VCARD";
        int minLen = Utils.VCARD_MIN_LENGTH;

        cardData.append(MessageManager.getPlainTextAttachment(Utils.getUriString(mediaUri)));

        // Any one of three checks empties the buffer: text beginning with "Read Error: ", text
        // shorter than VCARD_MIN_LENGTH, or text not opening with BEGIN:VCARD. The emptied string
        // is still handed to the parser below.
        if (cardData.toString().startsWith("Read Error: ") || cardData.length() < minLen || !cardData.toString().startsWith(prefix)) {
            cardData.setLength(0);
        }

        contact = Utils.getVCardContact(cardData.toString());

        // The title is replaced only when parsing yields a contact; otherwise it keeps whatever
        // the superclass set from the null title passed to it.
        if (contact != null) {
            title = TextUtilities.titleTruncate(Utils.getContactDisplayName(contact));
        }
    }

    @Override
    protected String getMapKey() {
        // Keyed by attachment id rather than by file name or URI, so two vCard spans share a key
        // only when their ids match.
        return String.valueOf(attachmentId);
    }

    @Override
    protected Drawable createDrawable() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.vcard_span_row, null);

        TextView tv = (TextView) v.findViewById(R.id.textItem);
        tv.setTypeface(FontUtils.getCVTypeface(Typeface.ITALIC, context));
        tv.setTextColor(context.getResources().getColor(R.color.message_text));
        // Caps the text at maxPictureWidth minus 62 pixels; with a 400-pixel maximum, the name
        // gets at most 338 pixels.
        tv.setMaxWidth(maxPictureWidth - VCARD_ATTACHMENT_IMAGE_WIDTH_PIX);
        tv.setText(title);

        v.setDrawingCacheEnabled(true);
        v.measure(maxPictureWidth, maxPictureHeight);

        int totalW = v.getMeasuredWidth();
        int totalH = v.getMeasuredHeight();

        // The view is never attached to a window, so it has to be measured and then laid out here
        // before buildDrawingCache can render it at the measured size.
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

        if (longClickMenuCommands != null) {
            NewActionDlg newActionDialog = new NewActionDlg(context, "", longClickMenuCommands);
            newActionDialog.show();
        }
    }

    /**
     * Call up the VCard insertion screen.
     */
    @Override
    public void onClick(View widget) {
        try {
            if (contact == null) {
                Log.e(TAG, "No valid VCard contact data found");
            } else {

                // Collects the contact's fields as Contacts.Intents.Insert extras; the platform
                // facade then starts contact insertion with this bundle.
                Bundle bundle = new Bundle();
                bundle.putString(Contacts.Intents.Insert.NAME, contact.name);
                bundle.putString(Contacts.Intents.Insert.PHONETIC_NAME, contact.phoneticName);
                List<ContactStruct.PhoneData> phones = contact.phoneList;
                if (phones != null) {
                    // Phone slots: a primary entry goes to PHONE, the first non-primary to
                    // SECONDARY_PHONE, and each later non-primary overwrites TERTIARY_PHONE. For
                    // [A, B primary, C, D] this gives PHONE=B, SECONDARY=A, TERTIARY=D; null
                    // entries are skipped.
                    boolean hasTwo = false;
                    for (int i = 0, size = phones.size(); i < size; i++) {
                        ContactStruct.PhoneData data = phones.get(i);
                        if (data != null) {
                            if (data.isPrimary) {
                                bundle.putString(Contacts.Intents.Insert.PHONE, data.data);
                                bundle.putInt(Contacts.Intents.Insert.PHONE_TYPE, data.type);
                                bundle.putBoolean(Contacts.Intents.Insert.PHONE_ISPRIMARY, data.isPrimary);
                            } else if (!hasTwo) {
                                hasTwo = true;
                                bundle.putString(Contacts.Intents.Insert.SECONDARY_PHONE, data.data);
                                bundle.putInt(Contacts.Intents.Insert.SECONDARY_PHONE_TYPE, data.type);
                            } else {
                                bundle.putString(Contacts.Intents.Insert.TERTIARY_PHONE, data.data);
                                bundle.putInt(Contacts.Intents.Insert.TERTIARY_PHONE_TYPE, data.type);
                            }
                        }
                    }
                }

                List<ContactStruct.ContactMethod> emails = contact.contactmethodList;
                if (emails != null) {
                    boolean hasTwo = false;
                    for (int i = 0, size = emails.size(); i < size; i++) {
                        ContactStruct.ContactMethod data = emails.get(i);
                        if (data != null) {
                            // Email entries use the same slotting as phones. Postal entries go to
                            // POSTAL, with a later one overwriting an earlier one, and entries of
                            // any other kind are dropped.
                            if (Contacts.KIND_EMAIL == data.kind) {
                                if (data.isPrimary) {
                                    bundle.putString(Contacts.Intents.Insert.EMAIL, data.data);
                                    bundle.putInt(Contacts.Intents.Insert.EMAIL_TYPE, data.type);
                                    bundle.putBoolean(Contacts.Intents.Insert.EMAIL_ISPRIMARY, data.isPrimary);
                                } else if (!hasTwo) {
                                    hasTwo = true;
                                    bundle.putString(Contacts.Intents.Insert.SECONDARY_EMAIL, data.data);
                                    bundle.putInt(Contacts.Intents.Insert.SECONDARY_EMAIL_TYPE, data.type);
                                } else {
                                    bundle.putString(Contacts.Intents.Insert.TERTIARY_EMAIL, data.data);
                                    bundle.putInt(Contacts.Intents.Insert.TERTIARY_EMAIL_TYPE, data.type);
                                }
                            } else if (Contacts.KIND_POSTAL == data.kind) {
                                bundle.putString(Contacts.Intents.Insert.POSTAL, data.data);
                                bundle.putInt(Contacts.Intents.Insert.POSTAL_TYPE, data.type);
                            }
                        }
                    }
                }

                List<ContactStruct.OrganizationData> orgs = contact.organizationList;
                if (orgs != null) {
                    // Each non-null organization overwrites JOB_TITLE and COMPANY, so the last one
                    // in the list is the one sent.
                    for (ContactStruct.OrganizationData data : orgs) {
                        if (data != null) {
                            bundle.putString(Contacts.Intents.Insert.JOB_TITLE, data.positionName);
                            bundle.putString(Contacts.Intents.Insert.COMPANY, data.companyName);
                        }
                    }
                }

                List<String> notes = contact.notes;
                if (notes != null) {

                    // Likewise, only the last non-null note reaches NOTES.
                    for (String data : notes) {
                        if (data != null) {
                            bundle.putString(Contacts.Intents.Insert.NOTES, data);
                        }
                    }
                }

                PlatformActivitiesFacade platformFacade = EncoreApplication.getInstance()
                        .getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
                platformFacade.insertNewContact(context, bundle);

            }

        } catch (Exception e) {
            // Any exception while building the bundle or calling the facade is logged, and the tap
            // has no further effect.
            Log.e("Could not parse vCard text", e);
        }
    }
}
