/*
 * Stand-in for the vCard library's ContactStruct (the library is not served by any package
 * registry): a vCard (2.1 or 3.0) parsed into the fields the app reads to fill the platform's
 * "insert contact" screen.
 */
package a_vcard.android.syncml.pim.vcard;

import android.provider.Contacts;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ContactStruct {

	public static class PhoneData {
		public String data;
		/** One of the Contacts.Phones TYPE_* values. */
		public int type;
		public boolean isPrimary;
	}

	public static class ContactMethod {
		/** Contacts.KIND_EMAIL or Contacts.KIND_POSTAL. */
		public int kind;
		public String data;
		/** One of the Contacts.ContactMethods TYPE_* values. */
		public int type;
		public boolean isPrimary;
	}

	public static class OrganizationData {
		public String companyName;
		public String positionName;
	}

	public String name;
	public String phoneticName;
	public List<PhoneData> phoneList;
	public List<ContactMethod> contactmethodList;
	public List<OrganizationData> organizationList;
	public List<String> notes;

	/**
	 * Parses the first vCard in the text. Returns null when the text holds no BEGIN:VCARD.
	 */
	public static ContactStruct parse(String vcard) {
		if (vcard == null) {
			return null;
		}
		// Unfold: a line break followed by a space or tab continues the previous line (after a
		// quoted-printable soft break "=" the decoding below joins the lines).
		String[] lines = vcard.replace("\r\n", "\n").replace('\r', '\n').replaceAll("(?<!=)\n[ \t]", "").split("\n");
		ContactStruct contact = null;
		String structuredName = null;
		String phoneticFirst = null;
		String phoneticLast = null;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			int colon = line.indexOf(':');
			if (colon <= 0) {
				continue;
			}
			String[] head = line.substring(0, colon).split(";");
			String prop = head[0].toUpperCase(Locale.US);
			int dot = prop.indexOf('.');
			if (dot >= 0) {
				prop = prop.substring(dot + 1); // group prefix, e.g. "item1.EMAIL"
			}
			String value = line.substring(colon + 1);
			Set<String> params = new HashSet<String>();
			String charset = "UTF-8";
			boolean quotedPrintable = false;
			for (int p = 1; p < head.length; p++) {
				String param = head[p].toUpperCase(Locale.US);
				if (param.startsWith("CHARSET=")) {
					charset = head[p].substring(8);
				} else if (param.equals("QUOTED-PRINTABLE") || param.equals("ENCODING=QUOTED-PRINTABLE")) {
					quotedPrintable = true;
				} else {
					String list = param.startsWith("TYPE=") ? param.substring(5) : param;
					for (String t : list.split(",")) {
						params.add(t.trim());
					}
				}
			}
			if (quotedPrintable) {
				// A soft line break ("=" at the line end) joins the next line.
				while (value.endsWith("=") && i + 1 < lines.length) {
					value = value.substring(0, value.length() - 1) + lines[++i].replaceFirst("^[ \t]", "");
				}
				value = decodeQuotedPrintable(value, charset);
			}
			if (prop.equals("BEGIN") && value.trim().equalsIgnoreCase("VCARD")) {
				if (contact != null) {
					break;
				}
				contact = new ContactStruct();
				continue;
			}
			if (contact == null) {
				continue;
			}
			if (prop.equals("END") && value.trim().equalsIgnoreCase("VCARD")) {
				break;
			} else if (prop.equals("FN")) {
				contact.name = value.trim();
			} else if (prop.equals("N")) {
				structuredName = joinComponents(value, new int[] {3, 1, 2, 0, 4}, " ");
			} else if (prop.equals("SOUND") && params.contains("X-IRMC-N")) {
				contact.phoneticName = joinComponents(value, new int[] {3, 1, 2, 0, 4}, " ");
			} else if (prop.equals("X-PHONETIC-FIRST-NAME")) {
				phoneticFirst = value.trim();
			} else if (prop.equals("X-PHONETIC-LAST-NAME")) {
				phoneticLast = value.trim();
			} else if (prop.equals("TEL")) {
				PhoneData phone = new PhoneData();
				phone.data = value.trim();
				phone.type = phoneType(params);
				phone.isPrimary = params.contains("PREF");
				if (contact.phoneList == null) {
					contact.phoneList = new ArrayList<PhoneData>();
				}
				contact.phoneList.add(phone);
			} else if (prop.equals("EMAIL") || prop.equals("ADR")) {
				ContactMethod method = new ContactMethod();
				if (prop.equals("EMAIL")) {
					method.kind = Contacts.KIND_EMAIL;
					method.data = value.trim();
				} else {
					method.kind = Contacts.KIND_POSTAL;
					// post office box, extended address, street, locality, region, code, country
					method.data = joinComponents(value, new int[] {0, 1, 2, 3, 4, 5, 6}, " ");
				}
				method.type = params.contains("HOME") ? Contacts.ContactMethods.TYPE_HOME
						: params.contains("WORK") ? Contacts.ContactMethods.TYPE_WORK
						: Contacts.ContactMethods.TYPE_OTHER;
				method.isPrimary = params.contains("PREF");
				if (contact.contactmethodList == null) {
					contact.contactmethodList = new ArrayList<ContactMethod>();
				}
				contact.contactmethodList.add(method);
			} else if (prop.equals("ORG")) {
				contact.organization(true).companyName = joinComponents(value, null, ", ");
			} else if (prop.equals("TITLE")) {
				contact.organization(false).positionName = value.trim();
			} else if (prop.equals("NOTE")) {
				if (contact.notes == null) {
					contact.notes = new ArrayList<String>();
				}
				contact.notes.add(unescape(value));
			}
		}
		if (contact != null) {
			if (contact.name == null || contact.name.length() == 0) {
				contact.name = structuredName;
			}
			if (contact.phoneticName == null && (phoneticFirst != null || phoneticLast != null)) {
				contact.phoneticName = ((phoneticFirst == null ? "" : phoneticFirst) + " "
						+ (phoneticLast == null ? "" : phoneticLast)).trim();
			}
		}
		return contact;
	}

	/**
	 * The organization a TITLE or ORG line belongs to: ORG starts a new one unless the last has no
	 * company yet; TITLE fills the last one without a title.
	 */
	private OrganizationData organization(boolean company) {
		if (organizationList == null) {
			organizationList = new ArrayList<OrganizationData>();
		}
		OrganizationData last = organizationList.isEmpty() ? null : organizationList.get(organizationList.size() - 1);
		if (last == null || (company ? last.companyName != null : last.positionName != null)) {
			last = new OrganizationData();
			organizationList.add(last);
		}
		return last;
	}

	private static int phoneType(Set<String> params) {
		if (params.contains("FAX")) {
			return params.contains("WORK") ? Contacts.Phones.TYPE_FAX_WORK : Contacts.Phones.TYPE_FAX_HOME;
		} else if (params.contains("CELL")) {
			return Contacts.Phones.TYPE_MOBILE;
		} else if (params.contains("PAGER")) {
			return Contacts.Phones.TYPE_PAGER;
		} else if (params.contains("HOME")) {
			return Contacts.Phones.TYPE_HOME;
		} else if (params.contains("WORK")) {
			return Contacts.Phones.TYPE_WORK;
		}
		return Contacts.Phones.TYPE_OTHER;
	}

	/**
	 * Joins the ';'-separated components of a structured value in the given order (all, in order,
	 * when null), leaving out empty ones.
	 */
	private static String joinComponents(String value, int[] order, String separator) {
		String[] parts = value.split("(?<!\\\\);", -1);
		StringBuilder sb = new StringBuilder();
		int count = order == null ? parts.length : order.length;
		for (int i = 0; i < count; i++) {
			int index = order == null ? i : order[i];
			if (index < parts.length) {
				String part = unescape(parts[index]).trim();
				if (part.length() > 0) {
					if (sb.length() > 0) {
						sb.append(separator);
					}
					sb.append(part);
				}
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	private static String unescape(String text) {
		return text.replace("\\n", "\n").replace("\\N", "\n").replace("\\;", ";").replace("\\,", ",")
				.replace("\\\\", "\\");
	}

	private static String decodeQuotedPrintable(String text, String charset) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '=' && i + 2 < text.length()) {
				try {
					out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
					i += 2;
					continue;
				} catch (NumberFormatException e) {
					// not an escape: keep the '=' as it is
				}
			}
			out.write(c);
		}
		try {
			return new String(out.toByteArray(), charset);
		} catch (UnsupportedEncodingException e) {
			return new String(out.toByteArray());
		}
	}
}
