/*
 * Stand-in for the vendor's servers, which can't be had here: the PetMatch search server, the
 * gallery lists and the images they name, the report service and the A/B test service. One
 * loopback HTTP server answers them all; the app's fixed vendor URLs reach it because the JVM's
 * http.proxyHost/http.proxyPort point at it. Pets and decor come from stubs/catalogue.json and
 * their images are drawn from it.
 */
package com.solvator.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class VendorServer {

	public static final int PORT = 18089;
	private static final String HOST = "http://www.app-vendor.example";
	/** Largest colour distance at which a pet still counts as looking like the image. */
	private static final double MAX_COLOUR_DISTANCE = 150;
	private static final String[] AB_TEST_GROUPS = { "control", "variant" };

	private static VendorServer running;

	private final HttpServer server;
	private final Map<String, JsonObject> pets = new LinkedHashMap<String, JsonObject>();
	private final Map<String, JsonObject> decor = new HashMap<String, JsonObject>();
	private final List<String> reportedEvents = Collections.synchronizedList(new ArrayList<String>());

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("vendor stand-in listening on 127.0.0.1:" + PORT);
	}

	/** Starts the server once for this process and returns it. */
	public static synchronized VendorServer start() throws IOException {
		if (running == null) {
			running = new VendorServer();
		}
		return running;
	}

	private VendorServer() throws IOException {
		try (Reader reader = new FileReader("stubs/catalogue.json")) {
			JsonObject catalogue = JsonParser.parseReader(reader).getAsJsonObject();
			for (JsonElement pet : catalogue.getAsJsonArray("pets")) {
				pets.put(pet.getAsJsonObject().get("petId").getAsString(), pet.getAsJsonObject());
			}
			for (JsonElement item : catalogue.getAsJsonArray("decor")) {
				decor.put(item.getAsJsonObject().get("name").getAsString(), item.getAsJsonObject());
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		// Several threads, because a search by URL fetches its image from this same server.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public List<String> reportedEvents() {
		return reportedEvents;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI());
		try {
			if (path.equals("/petmatch/search/upload")) {
				json(exchange, search(ImageIO.read(new ByteArrayInputStream(filePart(exchange))), query));
			} else if (path.equals("/petmatch/search/url")) {
				json(exchange, search(ImageIO.read(new ByteArrayInputStream(fetch(query.get("url")))), query));
			} else if (path.equals("/gallery/petmatch")) {
				json(exchange, gallery(pets.values(), "petId", "/images/pet/"));
			} else if (path.equals("/gallery/decor")) {
				json(exchange, gallery(decor.values(), "name", "/images/decor/"));
			} else if (path.startsWith("/images/")) {
				image(exchange, path);
			} else if (path.equals("/report/event")) {
				String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				System.out.println("report event: " + event);
				reportedEvents.add(event);
				send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/decor/service/abtest/userdata/")) {
				JsonObject user = new JsonObject();
				String userId = path.substring(path.lastIndexOf('/') + 1);
				user.addProperty("userId", userId);
				user.addProperty("group", AB_TEST_GROUPS[Math.floorMod(userId.hashCode(), AB_TEST_GROUPS.length)]);
				json(exchange, user);
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException | IOException e) {
			send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Ranks the pets by how close their colour is to the image's mean colour, closest first, and
	 * drops those too far to look alike. With a location, each match gets its distance in km
	 * and geoPhotos lists the same matches nearest first.
	 */
	private JsonObject search(BufferedImage image, Map<String, String> query) {
		if (image == null) {
			throw new IllegalArgumentException("not an image");
		}
		double[] mean = new double[3];
		int skin = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				Color c = new Color(image.getRGB(x, y));
				mean[0] += c.getRed();
				mean[1] += c.getGreen();
				mean[2] += c.getBlue();
				skin += isSkin(c) ? 1 : 0;
			}
		}
		int pixels = image.getWidth() * image.getHeight();
		List<JsonObject> matches = new ArrayList<JsonObject>();
		for (JsonObject pet : pets.values()) {
			JsonArray colour = pet.getAsJsonArray("color");
			double distance = Math.sqrt(Math.pow(mean[0] / pixels - colour.get(0).getAsInt(), 2)
					+ Math.pow(mean[1] / pixels - colour.get(1).getAsInt(), 2)
					+ Math.pow(mean[2] / pixels - colour.get(2).getAsInt(), 2));
			if (distance <= MAX_COLOUR_DISTANCE) {
				JsonObject photo = pet.deepCopy();
				photo.addProperty("id", "photo-" + pet.get("petId").getAsString());
				photo.addProperty("url", HOST + "/images/pet/" + pet.get("petId").getAsString() + ".jpg");
				photo.addProperty("thumbUrl", HOST + "/images/thumb/" + pet.get("petId").getAsString() + ".jpg");
				photo.addProperty("similarity", distance);
				matches.add(photo);
			}
		}
		matches.sort(Comparator.comparingDouble(photo -> photo.get("similarity").getAsDouble()));
		int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 20;
		matches = new ArrayList<JsonObject>(matches.subList(0, Math.min(page, matches.size())));

		JsonObject result = new JsonObject();
		result.addProperty("searchId", UUID.randomUUID().toString());
		result.addProperty("isSelfie", skin * 2 > pixels);
		if (query.containsKey("lat") && query.containsKey("lng")) {
			double lat = Double.parseDouble(query.get("lat"));
			double lng = Double.parseDouble(query.get("lng"));
			for (JsonObject photo : matches) {
				photo.addProperty("distance", kilometres(lat, lng, photo.get("lat").getAsDouble(), photo.get("lng").getAsDouble()));
			}
			List<JsonObject> nearest = new ArrayList<JsonObject>(matches);
			nearest.sort(Comparator.comparingDouble(photo -> photo.get("distance").getAsDouble()));
			result.add("geoPhotos", new Gson().toJsonTree(nearest));
		}
		result.add("photos", new Gson().toJsonTree(matches));
		return result;
	}

	/** Skin tone by its chroma in YCbCr. */
	private static boolean isSkin(Color c) {
		double cb = 128 - 0.168736 * c.getRed() - 0.331264 * c.getGreen() + 0.5 * c.getBlue();
		double cr = 128 + 0.5 * c.getRed() - 0.418688 * c.getGreen() - 0.081312 * c.getBlue();
		return cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
	}

	private static double kilometres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static JsonObject gallery(Iterable<JsonObject> items, String key, String imagePath) {
		JsonArray photos = new JsonArray();
		for (JsonObject item : items) {
			photos.add(HOST + imagePath + item.get(key).getAsString() + ".jpg");
		}
		JsonObject gallery = new JsonObject();
		gallery.add("photos", photos);
		return gallery;
	}

	/** /images/pet/ID.jpg, /images/thumb/ID.jpg or /images/decor/NAME.jpg, filled with its colour. */
	private void image(HttpExchange exchange, String path) throws IOException {
		String[] parts = path.split("/");
		String name = parts[3].replace(".jpg", "");
		JsonObject item = (parts[2].equals("decor") ? decor : pets).get(name);
		if (item == null) {
			send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JsonArray colour = item.getAsJsonArray("color");
		int size = parts[2].equals("thumb") ? 120 : 240;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(colour.get(0).getAsInt(), colour.get(1).getAsInt(), colour.get(2).getAsInt()));
		graphics.fillRect(0, 0, size, size);
		graphics.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		send(exchange, 200, "image/jpeg", jpeg.toByteArray());
	}

	/** The bytes of the multipart part named "file". */
	private static byte[] filePart(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int headers = text.indexOf("name=\"file\"");
		int start = text.indexOf("\r\n\r\n", headers) + 4;
		int end = text.indexOf(boundary, start);
		if (headers < 0 || end < 0) {
			throw new IllegalArgumentException("no file part");
		}
		return Arrays.copyOfRange(body, start, end);
	}

	/** Fetches an image the way the app names it, through this server as the proxy. */
	private static byte[] fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", PORT)));
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static Map<String, String> query(URI uri) {
		Map<String, String> query = new HashMap<String, String>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static void json(HttpExchange exchange, JsonElement json) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
