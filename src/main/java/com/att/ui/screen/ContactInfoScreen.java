/*
 * Shows one contact's phone numbers and email addresses, each row with call and text buttons,
 * under a header with the name and photo. onCreate reads the lookup key, number and type from the
 * launching intent. Each onResume or contact change starts UpdateContactUiAsync, which runs
 * verifyContact and loads numbers, emails, name and photo in the background, then applies them on
 * the UI thread through setTitle, setListView, updateImage and setButtonMode. The shared
 * noContactMode flag, set when no contact is found, reduces the list to one row for the bare
 * number and turns the header button into an add-contact action. A result from the SMS screen is
 * passed to this screen's caller, and the screen closes.
 */
package com.att.ui.screen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.appservices.AppServices;
import com.att.appservices.interfaces.PlatformActivitiesFacade;
import com.att.encore.EncoreActivity;
import com.att.logger.Log;
import com.att.ui.data.Contact;
import com.att.ui.data.IRequestCodes;
import com.att.ui.model.ContactsManager;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.FontUtils;
import com.att.ui.utils.MutableInteger;
import com.att.ui.utils.MutableStringIntArray;
import com.att.ui.utils.TextUtilities;
import com.att.ui.utils.Utils;
import com.att.uinbox.messagetypes.IUMessage;

import java.util.ArrayList;
import java.util.List;

public class ContactInfoScreen extends EncoreActivity 
{

    private final static String TAG = "ContactInfoScreen";
    
    /**
     * Type label given to email rows; setListView also compares the intent's phone_type with it to
     * decide whether the single no-contact row is an email.
     */
    private static final String EMAIL_TYPE = "Email";

    /**
     * Base context taken in onCreate, used for typefaces and contact queries.
     */
    private Context context;
    
    // Lookup key of the contact shown on this screen.
    private String contactLookup;

    ImageView mThumbnail;
    TextView mUserName;
    private ListView listView;
    /**
     * Assigned by the ContactInfoAdapater constructor, so it always holds the adapter most
     * recently built by setListView, which onPostExecute then notifies.
     */
    private ContactInfoAdapater mAdapter = null;
    /**
     * True when verifyContact or setTitle finds no usable contact; setListView then shows one row
     * for the bare number, and the header button adds a contact instead of opening one.
     */
    private boolean noContactMode = false;

    /**
     * Starts as the intent's phone_number extra; in no-contact mode setTitle replaces it with its
     * formatted form, and verifyContact checks its undecorated form against the contact's numbers.
     */
    String phoneNumber = "";
    private String displayName = "";
    private String type = "";
    
    /**
     * Set by verifyContact when phoneNumber is no longer one of the contact's numbers: the
     * contact's only number, or else its default number. It is only put into the result intent and
     * never replaces phoneNumber.
     */
    private String changedPhoneNumber = null;
    private TextUtilities textUtilities;
    /**
     * Its label and click action are set by setButtonMode after every refresh.
     */
    Button mContactButton;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The activity becomes the inflater's factory before the layout is inflated, so it takes
        // part in creating the views of contact_info_screen.
        inflater.setFactory(this);
        
        LinearLayout mainView = (LinearLayout) inflater.inflate(R.layout.contact_info_screen, null);
        setContentView(mainView);

        context = getBaseContext();
        
        Intent intent = getIntent();
        
        // An extra that was not supplied comes back as null; an empty lookup is only logged, and
        // the screen still starts.
        contactLookup = intent.getStringExtra("lookup");
        phoneNumber = intent.getStringExtra("phone_number");
        type = intent.getStringExtra("phone_type");
        if (TextUtils.isEmpty(contactLookup))
        {
        	Log.e(TAG, "ContactInfo has been called with empty lookup");
        }
        
        // Only binds views here; data is loaded by the refresh that onResume starts.
        initUi();
    }
    
    /**
     * Looks up the header views, the list and the header button. The list lets its items take
     * focus, is not clickable itself, and gets focus only when no child wants it, so the call and
     * text buttons inside each row receive clicks and key focus.
     */
    private void initUi()
    {
        mThumbnail = (ImageView)findViewById(R.id.ConversationScreenUserpic);
        mUserName = (TextView)findViewById(R.id.ConversationScreenUsername);
        mUserName.setTypeface(FontUtils.getCVTypeface(2, context));
        listView = (ListView)findViewById(R.id.listView);
        listView.setItemsCanFocus(true);
        listView.setClickable(false);
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        
        mContactButton = (Button) findViewById(R.id.viewcontactinfo);
        mContactButton.setTypeface(FontUtils.getCVTypeface(2, context));
        	        
    }
    
    /**
     * Builds a fresh adapter on each refresh. In no-contact mode the loaded list is ignored and
     * replaced by one row holding displayName as the shown value and phoneNumber as the number to
     * dial or text; setTitle must run first so these hold their formatted values.
     */
    private void setListView(ArrayList<ContactInfo> infoList)
    {
        if (noContactMode)
        {
            ContactInfo tmpContact = new ContactInfo();
            tmpContact.value = displayName;
            tmpContact.number = phoneNumber;
            tmpContact.type = type;
            
            // A known type decides whether the row is an email; with no type, an '@' in the number
            // marks it as one, which hides the call button for that row.
            if (!TextUtils.isEmpty(type))
            {
                tmpContact.isEmail = type.equals(EMAIL_TYPE);
            }
            else
            {
                // If email - do not allow number operations on it
                tmpContact.isEmail = phoneNumber.contains("@");
            }

            infoList = new ArrayList<ContactInfo>();
            infoList.add(tmpContact);
        }
                
        listView.setAdapter(new ContactInfoAdapater(this, R.layout.contact_info_row, infoList));
    }
    
    /**
     * Chooses the header name. With no contact it sets noContactMode and formats phoneNumber,
     * storing the result back into phoneNumber so the list row and the add-contact dialog use the
     * same formatted text. With a contact it uses the contact's name, or the phone number when the
     * name is empty.
     */
    private void setTitle(Contact contactInfo)
    {
        if (contactInfo == null)
        {
            noContactMode = true;
            displayName = phoneNumber;
            
            // Format the phone number for display
            displayName = Utils.formatPhoneNumberToString(displayName);
            phoneNumber = displayName;

        }
        else
        {
            displayName =
                TextUtils.isEmpty(contactInfo.displayName) ? phoneNumber : contactInfo.displayName;

            // matches tests the whole string, so a name of only digits, spaces, hyphens,
            // parentheses and plus signs is formatted as a number: "555-0100" is formatted, while
            // "Ann 5" is kept as is because of its letters.
            if (displayName.matches("([0-9\\s\\-()+]*)$"))
            {
                displayName = Utils.formatPhoneNumberToString(displayName);
            }           
        }

        MutableInteger countNames = new MutableInteger(1);
        textUtilities = new TextUtilities();
        // The name is fitted to 80% of the screen width; a 1080-pixel-wide display gives 1080 ×
        // 0.8 = 864.
        float width = (float) (getWindowManager().getDefaultDisplay().getWidth()  * 0.8);

        textUtilities.adjustToView(mUserName, displayName, ",", "",
                width, countNames.value);
    }

    /**
     * Decided by noContactMode at click time: with a contact, opens the native contact details for
     * a result under REQUEST_CONTACT_NATIVE_INFO, built from the current lookup key; otherwise
     * passes phoneNumber to showDialogAddContact.
     */
    private void openContactInfo()
    {
        PlatformActivitiesFacade platformFacade =
        	getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
    	
        if (!noContactMode)
        {
            Uri lookupUri = ContactUtils.getContactUriByLookup(contactLookup);
            
            platformFacade.openContactInfoWithResult(this, lookupUri, IRequestCodes.REQUEST_CONTACT_NATIVE_INFO);
        }
        else 
        {
            showDialogAddContact(phoneNumber);
        }
    }
    
    /**
     * The parameter hides the field of the same name, so the row's own number, or the address on
     * an email row, is sent, not the screen's. It opens SmsScreen as a reply to that one
     * undecorated recipient, paired with the current lookup key, and its answer comes back in
     * onActivityResult under REQUEST_SHOW_SMS_SCREEN.
     */
    private void sendTextMsg(String phoneNumber)  
    {
        String[] number = new String[1];
        number[0] = ContactUtils.getUndecoratedPhoneNumber(phoneNumber);
        
        Intent intent = new Intent(ContactInfoScreen.this, com.att.ui.screen.SmsScreen.class);
        intent.putExtra("recipients", number);
        
        intent.putExtra("is_reply", true);
        intent.putExtra("FROM_CONTACT", true);
        intent.putExtra("phone_lookup_pairs", IUMessage.createPhoneLookupsPair(phoneNumber, contactLookup));
        startActivityForResult(intent, IRequestCodes.REQUEST_SHOW_SMS_SCREEN);
    }
        
    /**
     * populateContactInfo
     * 
     * Searches contacts for given lookup key and stores info
     * 
     * @return the found contact, or null if not found
     */
    
    private Contact populateContactInfo()
    {
    	// Only the first row is read; with no cursor, or a cursor with no rows, the result stays
    	// null, which later switches setTitle into no-contact mode.
    	Contact contactInfo = null;
        Cursor contactCursor = ContactUtils.getContactInfo(this, contactLookup);
        
        if (contactCursor == null) 
        {
            contactInfo = null;
        }
        else {
            if (contactCursor.moveToFirst()) 
            {
                contactInfo = new Contact();
                contactInfo.displayName = contactCursor.getString(contactCursor.getColumnIndex(
                        "display_name"));
                contactInfo.lookupKey = contactCursor.getString(contactCursor.getColumnIndex(
                        "lookup"));
            }
            // Closed whether or not a row was found.
            contactCursor.close();
        }
        
        return contactInfo;
    }
    
    /**
     * Builds the list rows: first one per non-empty phone number, then one per email address.
     * Numbers and their type codes come as parallel arrays, strArray and intArray, matched by
     * position.
     */
    private ArrayList<ContactInfo> populateContactPhones()
    {
        ArrayList<ContactInfo> infoList = new ArrayList<ContactInfo>();
        
        // Phone numbers data
        MutableStringIntArray phoneTypes = ContactUtils.getContactPhoneTypesAndNumbers(context, contactLookup);
        
        long contactId = ContactUtils.getContactIdByLookup(contactLookup);

        int phoneTypesNum = 0;
        if (phoneTypes.intArray != null)
        {
            phoneTypesNum = phoneTypes.intArray.length;
        }
        
        // Phones are listed only when intArray is present and non-empty; the loop itself walks
        // strArray.
        if (phoneTypesNum > 0)
        {
            int c = 0;
            for (String number : phoneTypes.strArray)
            {   
                ContactInfo contact = new ContactInfo();
                
                if (number == null || number.equals(""))
                {
                    // The counter still moves for a skipped empty number so types stay aligned:
                    // numbers {"", "5550100"} with types {1, 2} give one row whose type comes from
                    // intArray[1].
                    c++;
                    continue;
                }
                contact.number = number;
                contact.value = Utils.formatPhoneNumberToString(number);
                contact.type = ContactUtils.getPhoneTypeString(phoneTypes.intArray[c]);

                // Phone rows keep number and value apart: the raw number is dialed and texted,
                // while the formatted value is shown.
                contact.isEmail = false;
                infoList.add(contact);
                c++;
            }
        }
        
        // Email data
        Cursor emailCursor = ContactUtils.getContactEmailInfo(context, contactId);
        
        if (emailCursor != null)
        {
            for (boolean hasRow = emailCursor.moveToFirst(); hasRow; hasRow = emailCursor.moveToNext())
            {   
                ContactInfo contact = new ContactInfo();
                contact.value = emailCursor.getString(emailCursor.getColumnIndex("data1"));
                contact.type = EMAIL_TYPE;
                contact.isEmail = true;
                infoList.add(contact);
                // Stops once the last row has been added.
                if (emailCursor.isLast())
                {
                    break;
                }
            }

            emailCursor.close();
        }
        
        return infoList;
    }

    /**
     * Handles only REQUEST_SHOW_SMS_SCREEN. When data is present and the SMS screen ended with OK
     * or canceled, its message and thread ids (0 when absent) are returned to this screen's caller
     * as RESULT_OK, and this screen finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) 
        {
	        case IRequestCodes.REQUEST_SHOW_SMS_SCREEN:
	            // The SMS screen may return without result data.
	            if (null == data)
	                break;
	            if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED)  
	            {
	                long msgId = data.getLongExtra("message_id", 0);
	                long threadId = data.getLongExtra("thread_id", 0);

	                Intent intent = new Intent();
	                intent.putExtra("message_id", msgId);
	                intent.putExtra("thread_id", threadId);
	                setResult(RESULT_OK, intent);
	                finish();
	            }
	            break;
        }
    }
    
    @Override
    protected void onResume()
    {
    	Log.i(TAG, "onResume");
        super.onResume();
        
        // Refreshes on every return to the screen, so edits made in the native contact screen
        // appear.
        updateContactUi();
    }

    /**
     * Latest refresh task. Starting a new one cancels an unfinished predecessor, and AsyncTask
     * does not run onPostExecute for a cancelled task, so only the newest one updates the views.
     */
    UpdateContactUiAsync currentAsync;
    private void updateContactUi()
    {
        if (currentAsync != null && !currentAsync.getStatus().equals(AsyncTask.Status.FINISHED))
        {
            currentAsync.cancel(true);
        }
        currentAsync = new UpdateContactUiAsync();
        currentAsync.execute();
    }

    @Override
    public void onContactChanged()
    {
        Log.i(TAG, "onContactChanged");
        updateContactUi();
    }

    /**
     * Carries the background results to the UI thread; contactInfo is null when the contact was
     * not found, and bmp is null when no photo was loaded.
     */
    private static class Results
    {
        Bitmap bmp;
        ArrayList<ContactInfo> infoList;
        Contact contactInfo;
    }

    private class UpdateContactUiAsync extends AsyncTask<Void, Void, Results>
    {
        @Override
        protected Results doInBackground(Void... params)
        {
            // Runs first because it may replace contactLookup and set noContactMode, and the
            // queries below use that lookup key.
            verifyContact();

            Results results = new Results();
            results.infoList = populateContactPhones();
            results.contactInfo = populateContactInfo();

            // A photo is fetched only for a found contact; on NumberFormatException bmp stays null
            // and the placeholder is shown.
            if (results.contactInfo != null )
            {
                try
                {
                results.bmp = ContactsManager.getInstance().getContactPhoto(
                                                                                            getContentResolver(),
                                                                                            results.contactInfo.lookupKey
                                                                                            );
                }
                // Handle an invalid contact lookup URI
                catch(NumberFormatException nfe)
                {
                    Log.e(TAG, "Catched NumberFormatException", nfe);
                }
            }

            return results;
        }

        @Override
        protected void onPostExecute(Results result)
        {
            super.onPostExecute(result);

            // Order matters: setTitle sets noContactMode, displayName and phoneNumber, which
            // setListView reads; setListView creates the adapter that becomes mAdapter;
            // setButtonMode reads the final noContactMode.
            setTitle(result.contactInfo);
            setListView(result.infoList);
            updateImage(result.bmp);
            setButtonMode();
            mAdapter.notifyDataSetChanged();
        }

        /**
         * A missing bitmap falls back to the icon_no_photo drawable.
         */
        private void updateImage(Bitmap bmp)
        {
            if (bmp != null)
            {
                mThumbnail.setImageBitmap(bmp);
            }
            else
            {
                mThumbnail.setImageResource(R.drawable.icon_no_photo);
            }
            mThumbnail.invalidate();
        }
    }

    /**
     * Runs on the background thread. It checks that the contact still exists and that phoneNumber
     * still belongs to it. With no contact it sets noContactMode; if an activity other than
     * PeopleListScreen started this screen for a result, it stores RESULT_OK with an empty lookup
     * and keeps the screen open, otherwise it finishes. A contact whose id is -1 is also treated
     * as missing. A valid contact's lookup key replaces contactLookup.
     */
    private void verifyContact()
    {
        String raw = ContactUtils.getUndecoratedPhoneNumber(phoneNumber);

        Contact contact = ContactsManager.getInstance().lookupContact(context, contactLookup);
        ComponentName componentName = getCallingActivity();
        if (contact == null)
        {
            noContactMode = true;
            
            // getCallingActivity is null when the screen was not started for a result, which takes
            // the finish branch.
            if (componentName != null && !componentName.getClassName().equals(PeopleListScreen.class.getName()))
            {
                // Go previous screen, indicate update
                Intent intent = new Intent();
                intent.putExtra("lookup", "");
                setResult(RESULT_OK, intent);
            }
            else
            {
                finish();
            }
    	}

        MutableStringIntArray phoneTypesNumbers =
            ContactUtils.getContactPhoneTypesAndNumbers(context, contactLookup);

        // Verify the number is still in the list.
        boolean containsPhone = ContactUtils.containsPhone(phoneTypesNumbers, raw);

        // Set phoneNumber to default so that if another phone contact has been added or removed
        // we have the correct number.
        if (!containsPhone)
        {
            // If we have one number for a contact, we return that number since that is the only
            // number the user has access to.  If we have more than one number, we return the
            // default number for the contact.

            // Check if we have one number only
            if (phoneTypesNumbers.strArray != null && phoneTypesNumbers.strArray.length == 1)
            {
                changedPhoneNumber = phoneTypesNumbers.strArray[0];
            }
            else
            {
                // Get default number
                long contactId = ContactUtils.getContactIdByLookup(contactLookup);

                Contact c = ContactUtils.getDefaultNum(context, contactId);

                if (c != null)
                {
                    changedPhoneNumber = c.phoneNumber;
                }
            }
        }

        if (contact != null)
        {
            if (contact.contactId == -1)
            {
                noContactMode = true;
                // Only a caller other than PeopleListScreen gets a result and the screen finishes;
                // otherwise the screen stays in no-contact mode.
                if (componentName != null && !componentName.getClassName().equals(PeopleListScreen.class.getName()))
                {
                    // Go previous screen, indicate update
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    if(changedPhoneNumber != null)
                        intent.putExtra("phone_number", changedPhoneNumber);
                    finish();
                }
            }
            else
            {
                contactLookup = contact.lookupKey;
                noContactMode = false;
            }
        }
    }

    /**
     * The label follows noContactMode; the click listener is replaced on each refresh and always
     * calls openContactInfo.
     */
    private void setButtonMode()
    {
        if (noContactMode)
        {
        	mContactButton.setText(getString(R.string.addcontact));
        }
        else
        {
        	mContactButton.setText(getString(R.string.viewcontactinfo));
        }
    	mContactButton.setOnClickListener(new View.OnClickListener() 
    	{
            public void onClick(View v) 
            {
            	openContactInfo();
            }
		});
    }

    /**
     * One list row. value is the shown text, number is what gets dialed or texted (null on email
     * rows), and a null type makes getView show value in the type slot and hide the value view.
     */
    static final class ContactInfo
    {
        public String value;
        public CharSequence type;
        public String number;
        public boolean isEmail = false;

        public static ContactInfo EMPTY = new ContactInfo();
    }

    /**
     * Keeps its own reference to the row list for getView, and its constructor stores the new
     * adapter in mAdapter.
     */
    private class ContactInfoAdapater extends ArrayAdapter<ContactInfo>
    {
        private LayoutInflater inflater = null;
        private List<ContactInfo> objects = null;
      
        public ContactInfoAdapater(Context context, int textViewResourceId, List<ContactInfo> objects)
        {
            super(context, textViewResourceId, objects);
            this.objects = objects;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mAdapter = this;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            // A recycled row view is reused, and all its texts and listeners are reset below.
            if (convertView == null)
            {
                view = inflater.inflate(R.layout.contact_info_row, parent, false);
            }
            else
            {
                view = convertView;
            }
            final ContactInfo contact = this.objects.get(position);
            TextView type = (TextView)view.findViewById(R.id.type);
            type.setTypeface(FontUtils.getCVTypeface(2, context));
            TextView value = (TextView)view.findViewById(R.id.value);
            value.setTypeface(FontUtils.getCVTypeface(2, context));

            value.setText(contact.value);
            
            if (contact.type != null)
            {
                type.setText(contact.type);
            }
            else
            {
                type.setText(contact.value);
                value.setVisibility(View.INVISIBLE);
            }
            
            final ImageButton callButton = (ImageButton)view.findViewById(R.id.callButton);
            initiateCallButton(callButton, contact);
            
            ImageButton sendButton = (ImageButton)view.findViewById(R.id.ReplyTextMsg);
            // The text button sends the address for email rows and the raw number otherwise.
            sendButton.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                    // If it is email - send it to email, if not - send as number 
                    if (contact.isEmail)
                    {
                        sendTextMsg(contact.value);
                    }
                    else
                    {
                        sendTextMsg(contact.number);
                    }
                }
            });
            
            // Focus moves right from the row to the call button, then to the text button.
            view.setNextFocusRightId(R.id.callButton);
            callButton.setNextFocusRightId(R.id.ReplyTextMsg);
            
            return view;
        }
        
        /**
         * Email rows hide the call button. Otherwise the button is made visible and clickable
         * again each time getView binds a row, which undoes the lock set by a previous click.
         */
        private void initiateCallButton(final ImageButton callButton, final ContactInfo contact)
        {
            if (contact.isEmail)
            {
                callButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                callButton.setVisibility(View.VISIBLE);
                callButton.setClickable(true);
                callButton.setImageResource(R.drawable.icon_reply_simple_call);
            
                callButton.setOnClickListener(new View.OnClickListener() 
                {
                    public void onClick(View v) 
                    {
                        // Prevent multi-call click by disable the callButton at time of first click
                        callButton.setClickable(false);
                        Log.d(TAG, "ContactInfo callButton onClick calling number: " + contact.number);
                        PlatformActivitiesFacade platformFacade =
                        	getAppService(AppServices.PLATFORM_ACTIVITIES_FACADE);
                		platformFacade.callContact(ContactInfoScreen.this, contact.number);
                    }
                });
            }
        }
    }
    
}
