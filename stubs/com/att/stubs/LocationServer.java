/*
 * Stand-in for the location (yellow-pages) search server, for the tests and the start command: an
 * HTTP server on this machine (127.0.0.1, a given or free port) that the app reaches through its
 * setting "locationServer" (host:port, read by MmsConfig.init) with the key "locationApiKey".
 * It holds a small list of places and businesses and answers:
 * - /v1/virtual_earth/map?geo_location=...      an address: XML whose map_url points at a map of it
 *   (404 when no place matches);
 * - /ngm/businesses/push_pins_map?push_pins[][lat]=..&push_pins[][lon]=..   the same for a point;
 * - /ngm/businesses?search_term=..&(geo_location=..|lat=..&lon=..)&radius=..&limit=..   the
 *   businesses whose name or kind holds the term, nearest first within the radius (miles), as a
 *   businesses XML list; an address that fits several places gives the alternate_locations list
 *   with status 300, an address that fits none status 404;
 * - /v1/virtual_earth/image?lat=..&lon=..&w=..&h=..&token=..   the map picture itself (a JPEG
 *   drawn here: a grid with a pin in the middle).
 * Every request must carry the header X-YPC-Partner-Id and, but for the picture, the api key.
 */
package com.att.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class LocationServer extends StubHttp {

	/** A place an address can name. */
	public static class Place {
		final String city;
		final String state;
		final String zip;
		final double lat;
		final double lon;

		public Place(String city, String state, String zip, double lat, double lon) {
			this.city = city;
			this.state = state;
			this.zip = zip;
			this.lat = lat;
			this.lon = lon;
		}

		String description() {
			return city + ", " + state + " " + zip;
		}
	}

	/** A business the search can find. */
	public static class Shop {
		final String id;
		final String name;
		final String kind;
		final String address;
		final Place place;
		final String phone;
		final double rating;
		final double lat;
		final double lon;

		public Shop(String id, String name, String kind, String address, Place place, String phone, double rating, double lat, double lon) {
			this.id = id;
			this.name = name;
			this.kind = kind;
			this.address = address;
			this.place = place;
			this.phone = phone;
			this.rating = rating;
			this.lat = lat;
			this.lon = lon;
		}
	}

	private static final double EARTH_RADIUS_MILES = 3958.8;

	private final String apiKey;
	private final List<Place> places = new ArrayList<Place>();
	private final List<Shop> shops = new ArrayList<Shop>();

	/** A server with the given api key and the default places and businesses. */
	public LocationServer(String apiKey) {
		this.apiKey = apiKey;
		Place springfieldIl = place("Springfield", "IL", "62701", 39.7990, -89.6440);
		Place springfieldMo = place("Springfield", "MO", "65806", 37.2090, -93.2923);
		Place seattle = place("Seattle", "WA", "98101", 47.6101, -122.3344);
		shops.add(new Shop("1001", "Capitol Pizza", "pizza restaurant", "120 S 6th St", springfieldIl, "2175550101", 4.5, 39.8005, -89.6465));
		shops.add(new Shop("1002", "Lincoln Pizza House", "pizza restaurant", "800 E Adams St", springfieldIl, "2175550102", 3.0, 39.8010, -89.6380));
		shops.add(new Shop("1003", "Prairie Coffee", "coffee shop", "201 S 5th St", springfieldIl, "2175550103", 4.0, 39.7995, -89.6450));
		shops.add(new Shop("1004", "Ozark Pizza Co", "pizza restaurant", "300 Park Central E", springfieldMo, "4175550104", 4.0, 37.2085, -93.2910));
		shops.add(new Shop("1005", "Pike Street Pizza", "pizza restaurant", "1500 Pike Pl", seattle, "2065550105", 5.0, 47.6097, -122.3422));
		shops.add(new Shop("1006", "Sound Coffee", "coffee shop", "400 Pine St", seattle, "2065550106", 3.5, 47.6115, -122.3370));
	}

	private Place place(String city, String state, String zip, double lat, double lon) {
		Place place = new Place(city, state, zip, lat, lon);
		places.add(place);
		return place;
	}

	/** The app's settings (MetaSwitchSettings keys, string values) that point it at this server. */
	public Map<String, String> appSettings() {
		Map<String, String> settings = new LinkedHashMap<String, String>();
		settings.put("locationServer", getHostAndPort());
		settings.put("locationApiKey", apiKey);
		return settings;
	}

	@Override
	protected void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		if (exchange.getRequestHeaders().getFirst("X-YPC-Partner-Id") == null) {
			send(exchange, 403, "text/plain", "partner id missing");
			return;
		}
		if (path.equals("/v1/virtual_earth/image")) {
			sendMap(exchange, query);
			return;
		}
		if (!apiKey.equals(query.get("api_key"))) {
			send(exchange, 401, "text/plain", "bad api key");
			return;
		}
		if (path.equals("/v1/virtual_earth/map")) {
			List<Place> found = findPlaces(query.get("geo_location"));
			if (found.isEmpty()) {
				send(exchange, 404, "text/xml", "<error>no location</error>");
			} else {
				sendMapUrl(exchange, query, found.get(0).lat, found.get(0).lon);
			}
		} else if (path.equals("/ngm/businesses/push_pins_map")) {
			// without a pin the phone's own position is unknown here: the map of the first place
			double lat = number(query.get("push_pins[][lat]"), places.get(0).lat);
			double lon = number(query.get("push_pins[][lon]"), places.get(0).lon);
			sendMapUrl(exchange, query, lat, lon);
		} else if (path.equals("/ngm/businesses")) {
			searchBusinesses(exchange, query);
		} else {
			send(exchange, 404, "text/plain", "unknown path " + path);
		}
	}

	private void searchBusinesses(HttpExchange exchange, Map<String, String> query) throws IOException {
		String term = query.get("search_term");
		double lat;
		double lon;
		String address = query.get("geo_location");
		if (address != null) {
			List<Place> found = findPlaces(address);
			if (found.isEmpty()) {
				send(exchange, 404, "text/xml", "<error>no location</error>");
				return;
			}
			if (found.size() > 1) {
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><alternate_locations>");
				for (Place place : found) {
					xml.append("<alternate_location><latitude>").append(place.lat).append("</latitude><longitude>").append(place.lon)
							.append("</longitude><city>").append(esc(place.city)).append("</city><state>").append(place.state)
							.append("</state><zip>").append(place.zip).append("</zip><canonical_description>")
							.append(esc(place.description())).append("</canonical_description></alternate_location>");
				}
				send(exchange, 300, "text/xml", xml.append("</alternate_locations>").toString());
				return;
			}
			lat = found.get(0).lat;
			lon = found.get(0).lon;
		} else if (query.containsKey("lat") && query.containsKey("lon")) {
			lat = number(query.get("lat"), 0);
			lon = number(query.get("lon"), 0);
		} else {
			lat = places.get(0).lat;
			lon = places.get(0).lon;
		}
		double radius = number(query.get("radius"), 5);
		int limit = (int) number(query.get("limit"), 20);
		String needle = term == null ? "" : term.trim().toLowerCase(Locale.US);

		final List<Shop> hits = new ArrayList<Shop>();
		final Map<Shop, Double> distances = new HashMap<Shop, Double>();
		for (Shop shop : shops) {
			double miles = miles(lat, lon, shop.lat, shop.lon);
			if (miles <= radius && (shop.name.toLowerCase(Locale.US).contains(needle) || shop.kind.contains(needle))) {
				hits.add(shop);
				distances.put(shop, miles);
			}
		}
		Collections.sort(hits, Comparator.comparing(distances::get));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><businesses>");
		for (Shop shop : hits.subList(0, Math.min(limit, hits.size()))) {
			xml.append("<business id=\"").append(shop.id).append("\"><name>").append(esc(shop.name)).append("</name>")
					.append("<address>").append(esc(shop.address)).append("</address><city>").append(esc(shop.place.city))
					.append("</city><state>").append(shop.place.state).append("</state><zip>").append(shop.place.zip)
					.append("</zip><phone>").append(shop.phone).append("</phone><omit_phone>false</omit_phone>")
					.append("<latitude>").append(shop.lat).append("</latitude><longitude>").append(shop.lon).append("</longitude>")
					.append("<distance>").append(String.format(Locale.US, "%.1f", distances.get(shop))).append("</distance>")
					.append("<average_rating>").append(shop.rating).append("</average_rating>")
					.append("<external_url url_click=\"http://").append(getHostAndPort()).append("/business/").append(shop.id)
					.append("\"/></business>");
		}
		send(exchange, 200, "text/xml", xml.append("</businesses>").toString());
	}

	/** The places whose "city, state zip" holds every word of the address. */
	private List<Place> findPlaces(String address) {
		List<Place> found = new ArrayList<Place>();
		if (address == null || address.trim().isEmpty()) {
			return found;
		}
		String[] words = address.toLowerCase(Locale.US).split("[\\s,]+");
		for (Place place : places) {
			String description = place.description().toLowerCase(Locale.US);
			boolean all = true;
			for (String word : words) {
				if (!word.isEmpty() && !description.contains(word)) {
					all = false;
				}
			}
			if (all) {
				found.add(place);
			}
		}
		return found;
	}

	/** The first answer: where to fetch the map; '&' escaped and the token left for the phone to fill. */
	private void sendMapUrl(HttpExchange exchange, Map<String, String> query, double lat, double lon) throws IOException {
		String url = "http://" + getHostAndPort() + "/v1/virtual_earth/image?lat=" + lat + "&amp;lon=" + lon
				+ "&amp;w=" + (int) number(query.get("pixel_width"), 300) + "&amp;h=" + (int) number(query.get("pixel_height"), 300)
				+ "&amp;token={token}";
		send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<map>\n<map_url>" + url + "</map_url>\n</map>\n");
	}

	/** The map picture: a grid of streets with a pin at the centre. */
	private void sendMap(HttpExchange exchange, Map<String, String> query) throws IOException {
		if (query.get("token") == null || query.get("token").contains("{")) {
			send(exchange, 403, "text/plain", "no token");
			return;
		}
		int w = Math.max(16, Math.min(1024, (int) number(query.get("w"), 300)));
		int h = Math.max(16, Math.min(1024, (int) number(query.get("h"), 300)));
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xEE, 0xEB, 0xE2));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		// the streets shift with the point, so each point gets its own picture
		int offset = (int) Math.abs((number(query.get("lat"), 0) + number(query.get("lon"), 0)) * 1000) % 40;
		for (int x = offset; x < w; x += 40) {
			g.fillRect(x, 0, 4, h);
		}
		for (int y = offset; y < h; y += 40) {
			g.fillRect(0, y, w, 4);
		}
		g.setColor(Color.RED);
		g.fillOval(w / 2 - 6, h / 2 - 12, 12, 12);
		g.fillPolygon(new int[] {w / 2 - 5, w / 2 + 5, w / 2}, new int[] {h / 2 - 4, h / 2 - 4, h / 2 + 6}, 3);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		send(exchange, 200, "image/jpeg", out.toByteArray());
	}

	private static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
	}

	private static double number(String value, double otherwise) {
		try {
			return value == null ? otherwise : Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
