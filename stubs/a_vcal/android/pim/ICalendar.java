/*
 * Stand-in for the vCalendar library's ICalendar (the library is not served by any package
 * registry): a vCalendar / iCalendar text parsed into nested components (BEGIN:X ... END:X) that
 * hold named properties.
 */
package a_vcal.android.pim;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ICalendar {

	public static class FormatException extends Exception {
		public FormatException(String msg) {
			super(msg);
		}
	}

	public static class Component {
		private final String mName;
		private final Map<String, List<Property>> mProperties = new LinkedHashMap<String, List<Property>>();
		private final List<Component> mChildren = new ArrayList<Component>();

		Component(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}

		/** The nested components, in the order they appear. */
		public List<Component> getComponents() {
			return mChildren;
		}

		/** Every property of that name, in order, or null when there is none. */
		public List<Property> getProperties(String name) {
			return mProperties.get(name.toUpperCase(Locale.US));
		}

		private void addProperty(Property property) {
			List<Property> list = mProperties.get(property.getName());
			if (list == null) {
				list = new ArrayList<Property>();
				mProperties.put(property.getName(), list);
			}
			list.add(property);
		}
	}

	public static class Property {
		private final String mName;
		private final String mValue;

		Property(String name, String value) {
			mName = name;
			mValue = value;
		}

		public String getName() {
			return mName;
		}

		public String getValue() {
			return mValue;
		}
	}

	/**
	 * Parses the text into its outermost component (normally VCALENDAR, holding VEVENT / VTODO
	 * components). Lines before the first BEGIN are ignored.
	 */
	public static Component parseCalendar(String text) throws FormatException {
		if (text == null) {
			throw new FormatException("no text");
		}
		String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').replaceAll("(?<!=)\n[ \t]", "").split("\n");
		List<Component> stack = new ArrayList<Component>();
		Component root = null;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			int colon = findColon(line);
			if (colon <= 0) {
				continue;
			}
			String[] head = line.substring(0, colon).split(";");
			String name = head[0].trim().toUpperCase(Locale.US);
			String value = line.substring(colon + 1);
			if (name.equals("BEGIN")) {
				Component component = new Component(value.trim().toUpperCase(Locale.US));
				if (stack.isEmpty()) {
					if (root != null) {
						break;
					}
					root = component;
				} else {
					stack.get(stack.size() - 1).mChildren.add(component);
				}
				stack.add(component);
			} else if (name.equals("END")) {
				if (stack.isEmpty() || !stack.get(stack.size() - 1).getName().equals(value.trim().toUpperCase(Locale.US))) {
					throw new FormatException("unexpected END:" + value);
				}
				stack.remove(stack.size() - 1);
			} else if (!stack.isEmpty()) {
				boolean quotedPrintable = false;
				for (int p = 1; p < head.length; p++) {
					// "ENCODING=QUOTED-PRINTABLE", or the bare "QUOTED-PRINTABLE" of vCalendar 1.0
					if (head[p].trim().toUpperCase(Locale.US).endsWith("QUOTED-PRINTABLE")) {
						quotedPrintable = true;
					}
				}
				if (quotedPrintable) {
					while (value.endsWith("=") && i + 1 < lines.length) {
						value = value.substring(0, value.length() - 1) + lines[++i].replaceFirst("^[ \t]", "");
					}
					value = decodeQuotedPrintable(value);
				}
				stack.get(stack.size() - 1).addProperty(new Property(name, value));
			}
		}
		if (root == null) {
			throw new FormatException("no BEGIN line");
		}
		if (!stack.isEmpty()) {
			throw new FormatException("missing END:" + stack.get(stack.size() - 1).getName());
		}
		return root;
	}

	/** The ':' that ends the name and parameters (a quoted parameter value may hold one). */
	private static int findColon(String line) {
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (c == ':' && !quoted) {
				return i;
			}
		}
		return -1;
	}

	private static String decodeQuotedPrintable(String text) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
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
		return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
	}
}
