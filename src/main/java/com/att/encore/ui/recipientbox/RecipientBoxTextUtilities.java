package com.att.encore.ui.recipientbox;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.ui.data.Contact;
import com.att.ui.utils.FontUtils;
import com.att.uinbox.syncmanager.PlatformController;

import java.util.ArrayList;

/**
 * Class used for formatting text for recipient box and contacts
 */
public final class RecipientBoxTextUtilities
{
	public RecipientBoxTextUtilities()
	{}

	private static Object getPhoneTypeFontSpan()
	{
		return new RecipientTypeFaceSpan("sans-serif", FontUtils.getCVTypeface(10));
	}

	private static int PHONE_TYPE_COLOR_READ = R.color.recipient_box_read_state_phone_type_text;

	private static Object getPhoneTypeColorSpan()
	{
		return new ForegroundColorSpan(PHONE_TYPE_COLOR_READ);
	}

	private static Object getPhoneTypeSizeSpan()
	{
		// The second argument true means 14 is in density-independent pixels, not raw pixels.
		return new AbsoluteSizeSpan(14, true);
	}
	
	/**
	 * Builds a short name for the contact, then recurses through contact.next and joins the
	 * results with " or ". A null contact returns null, which ends the recursion. The contains
	 * list is shared by every level of the recursion.
	 */
	public static CharSequence getContactName(Contact contact, boolean appendPhoneType, int mode, ArrayList<String> contains)
	{
		SpannableStringBuilder n;
		
		if (contact == null)
		{
			n = null;
		} 
		else
	    {
			n = new SpannableStringBuilder();

			// first name and the initial of the last name
			if (!TextUtils.isEmpty(contact.firstName))
				n.append(contact.firstName);
			if (!TextUtils.isEmpty(contact.lastName))
			{
				if (n.length() > 0)
				{
					n.append(' ');
					// With a first name, only the uppercased first letter of the last name is
					// kept: "Jo" and "ray" give "Jo R.". A last name on its own is kept whole.
					n.append(contact.lastName.substring(0, 1).toUpperCase()).append('.');
				} else
				{
					n.append(contact.lastName);
				}
			}

			// fall back to the display name
			if (TextUtils.isEmpty(n))
			{
				n.append(contact.displayName);
			}

			// a name that is only a phone number gets formatted
			if (n.toString().matches("([0-9+\\s\\-]*)$"))
			{
				// The pattern allows only digits, '+', whitespace and '-', so "+1 555-0100" is
				// reformatted. The empty string matches too.
				n = new SpannableStringBuilder(PlatformController.formatPhoneNumberToString(n.toString()).trim());//for consistent formatting
			}
			
			// skip names that were already added
			String s = n.toString();
			// A name already produced higher up the chain leaves this node empty, but its linked
			// contacts are still visited.
			if (contains.contains(s))
			{
				n = new SpannableStringBuilder();
			} else
			{
				contains.add(s);
			}

			// append the names of the linked contacts
			CharSequence retryName = getContactName(contact.next, appendPhoneType, mode, contains);
			// " or " goes in only when both this name and the linked names are non-empty.
			if (!TextUtils.isEmpty(retryName))
			{
				if (!TextUtils.isEmpty(n))
					n.append(" or "); 
				n.append(retryName);
			}
	    }
			return n;
	}

	/**
	 * Helper method for getDisplayName String joiner
	 * 
	 * @param nodes
	 *            array of recipient details
	 * @return String form of all spans added to recipient box
	 */
	public static CharSequence concatContactNames(RecipientSpan[] nodes, int mode)
	{
		SpannableStringBuilder ret = new SpannableStringBuilder();
		final Character separator = ',';
		// Each node adds "name, " or "name (count), ". Every node gets a fresh list, so the same
		// name can appear for two nodes.
		for (RecipientSpan node : nodes)
		{

			String suffix = "";
			int count = node.getCount();
			boolean appendPhoneType = false;
			if (count > 1)
			{
				suffix = " (" + count + ")";
			}
			appendPhoneType = (node.getCount() > 1) ? false : true;

			ret.append(getContactName(node.getContact(), appendPhoneType, mode, new ArrayList<String>())).append(suffix)
					.append(separator).append(" ");

		}
		// Drops the trailing ", " left by the last node: "A, B (2), " becomes "A, B (2)".
		if (ret.length() > 0 && ret.charAt(ret.length() - 2) == separator)
		{
			ret.delete(ret.length() - 2, ret.length());
		}
		return ret;
	}

	/**
	 * sets up the entry space hint text font
	 * 
	 * @param input
	 */
	public static void setHintFont(TextView input)
	{
		// A null view or a view with no hint is left untouched.
		if (input != null)
		{
			CharSequence hintText = input.getHint();
			if (hintText != null)
			{
				CharSequence newHint = addItalicSpan(hintText, null);
				input.setHint(newHint);
			}
		}
	}
	
	/**
	 * Returns null for a null hint. Otherwise the whole text gets a RecipientTypeFaceSpan, using
	 * the given font or, when font is null, the default typeface.
	 */
	public static CharSequence addItalicSpan(CharSequence hintText, Typeface font)
	{
		Typeface hintTypface; 
		SpannableStringBuilder hintBuilder = null;
		
		if (hintText != null )
		{	
			if(font == null)
				{
				hintTypface = FontUtils.getCVTypeface(9);
				}
			else
			{
				hintTypface = font;
			}
			hintBuilder = new SpannableStringBuilder(hintText);
			RecipientTypeFaceSpan typeColor = new RecipientTypeFaceSpan("self", hintTypface);
			hintBuilder.setSpan(typeColor, 0, hintBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		return hintBuilder;
	}
}
