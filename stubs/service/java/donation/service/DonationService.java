package donation.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the donation web service (https://donate.example/api/... and
 * https://campaign.donate.example/api/...), which can't be reached from here. It serves every
 * address that AsyncInvokeURLTask calls over HTTPS on 127.0.0.1:443, from the data file
 * donation-service.json, and keeps donors, tokens, passwords and details in memory. Image
 * addresses that it hands out point at itself and all get one placeholder PNG. The JVM finds it
 * through a hosts file and trusts it through a certificate made at build time (see pom.xml).
 */
public class DonationService {

	static final String CAMPAIGN = "https://campaign.donate.example";
	private static final String[] USER_FIELDS = { "first_name", "last_name", "contact_number",
			"address1", "address2", "suburb", "postcode", "state", "dob" };
	private static HttpsServer server;

	private JSONObject data;
	private final Map<String, JSONObject> donors = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> tokens = new HashMap<String, String>();

	/** Starts the service once in this JVM, or sets its data back to the file's. */
	public static synchronized DonationService start() throws Exception {
		DonationService service = new DonationService();
		if (server == null) {
			server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		} else
			server.removeContext("/");
		server.createContext("/", service::handle);
		return service;
	}

	DonationService() throws Exception {
		try (InputStream in = DonationService.class.getResourceAsStream("/donation-service.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		JSONArray list = data.getJSONArray("donors");
		for (int i = 0; i < list.length(); i++)
			donors.put(list.getJSONObject(i).getString("email"), list.getJSONObject(i));
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/images/")) {
				try (InputStream in = DonationService.class.getResourceAsStream("/placeholder.png")) {
					send(exchange, 200, "image/png", in.readAllBytes());
				}
				return;
			}
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			if ("POST".equals(exchange.getRequestMethod()))
				params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(),
						StandardCharsets.UTF_8)));
			String host = exchange.getRequestHeaders().getFirst("Host");
			JSONObject reply = route(host != null && host.startsWith("campaign."), path, params);
			int status = reply == null ? 404 : 200;
			if (reply == null)
				reply = failure("Not found.");
			send(exchange, status, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "application/json", "{\"success\":false,\"errors\":[\"Server error.\"]}"
					.getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized JSONObject route(boolean campaign, String path, Map<String, String> params)
			throws JSONException {
		String[] parts = path.replaceAll("/+$", "").split("/");
		if (parts.length < 3 || !"api".equals(parts[1]))
			return null;
		if (campaign) {
			JSONArray allowed = corporationCharities(params.get("corporation_id"));
			if (params.containsKey("corporation_id") && allowed == null)
				return failure("Unknown corporation.");
			if (parts.length == 3 && parts[2].equals("settings"))
				return success().put("settings", data.getJSONObject("settings"));
			if (parts.length == 3 && parts[2].equals("featured"))
				return featured(allowed);
			if (parts.length == 3 && parts[2].equals("charities"))
				return charities(allowed);
			if (parts.length == 4 && parts[2].equals("charities"))
				return charity(parts[3], allowed);
			if (parts.length == 4 && parts[2].equals("appeals"))
				return appeal(parts[3], null, allowed);
			if (parts.length == 6 && parts[2].equals("charities") && parts[4].equals("appeals"))
				return appeal(parts[5], parts[3], allowed);
			return null;
		}
		if (parts.length != 4 || !parts[2].equals("account"))
			return null;
		switch (parts[3]) {
		case "login":
			return login(params.get("email"), params.get("password"));
		case "register":
			return register(params);
		case "corporation":
			return corporation(params.get("corporation_id"));
		}
		JSONObject donor = donors.get(tokens.get(params.get("user_token")));
		if (donor == null)
			return failure("Unknown user token.");
		switch (parts[3]) {
		case "retrieve-user-details":
			JSONObject user = new JSONObject().put("email", donor.getString("email"));
			for (String field : USER_FIELDS)
				user.put(field, donor.optString(field, ""));
			return success().put("user", user);
		case "update-user-details":
			if (params.getOrDefault("first_name", "").isEmpty()
					|| params.getOrDefault("last_name", "").isEmpty())
				return failure("First and last name are required.");
			for (String field : USER_FIELDS)
				if (params.containsKey(field))
					donor.put(field, params.get(field));
			return success();
		case "change-password":
			if (!donor.getString("password").equals(params.get("old_password")))
				return failure("The old password is not right.");
			if (params.getOrDefault("new_password", "").length() < 4)
				return failure("The new password is too short.");
			donor.put("password", params.get("new_password"));
			return success();
		case "givings":
			return success().put("givings", givings(donor));
		}
		return null;
	}

	private JSONObject login(String email, String password) throws JSONException {
		JSONObject donor = donors.get(email);
		if (donor == null || !donor.getString("password").equals(password))
			return failure("The email or password is not right.");
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, email);
		return success().put("user_token", token);
	}

	private JSONObject register(Map<String, String> params) throws JSONException {
		String email = params.getOrDefault("email", "");
		if (email.isEmpty() || params.getOrDefault("password", "").length() < 4)
			return failure("An email and a password of at least 4 characters are required.");
		if (donors.containsKey(email))
			return failure("That email is already registered.");
		JSONObject donor = new JSONObject().put("email", email)
				.put("password", params.get("password")).put("givings", new JSONArray());
		for (String field : USER_FIELDS)
			donor.put(field, params.getOrDefault(field, ""));
		donors.put(email, donor);
		return login(email, params.get("password"));
	}

	private JSONObject corporation(String id) throws JSONException {
		JSONArray charities = corporationCharities(id);
		if (charities == null)
			return failure("Unknown corporation.");
		JSONObject corporation = find("corporations", "corporation_id", id);
		JSONArray list = new JSONArray();
		for (int i = 0; i < charities.length(); i++)
			list.put(charitySummary(find("charities", "charity_id", charities.getString(i))));
		return success().put("corporation_id", id)
				.put("corporation_name", corporation.getString("corporation_name"))
				.put("charities", list);
	}

	/** The ids of the corporation's charities; null for no or an unknown corporation. */
	private JSONArray corporationCharities(String id) throws JSONException {
		JSONObject corporation = id == null ? null : find("corporations", "corporation_id", id);
		return corporation == null ? null : corporation.getJSONArray("charities");
	}

	private JSONObject featured(JSONArray allowed) throws JSONException {
		JSONArray appeals = data.getJSONArray("appeals");
		JSONArray list = new JSONArray();
		for (int i = 0; i < appeals.length(); i++) {
			JSONObject appeal = appeals.getJSONObject(i);
			if (appeal.getBoolean("featured") && allows(allowed, appeal.getString("charity_id")))
				list.put(appealSummary(appeal));
		}
		return success().put("appeals", list);
	}

	private JSONObject charities(JSONArray allowed) throws JSONException {
		JSONArray charities = data.getJSONArray("charities");
		JSONArray list = new JSONArray();
		for (int i = 0; i < charities.length(); i++)
			if (allows(allowed, charities.getJSONObject(i).getString("charity_id")))
				list.put(charitySummary(charities.getJSONObject(i)));
		return success().put("charities", list);
	}

	private JSONObject charity(String id, JSONArray allowed) throws JSONException {
		JSONObject charity = find("charities", "charity_id", id);
		if (charity == null || !allows(allowed, id))
			return null;
		JSONObject reply = charitySummary(charity).put("success", true)
				.put("charity_description", charity.getString("charity_description"));
		JSONArray appeals = data.getJSONArray("appeals");
		JSONArray list = new JSONArray();
		for (int i = 0; i < appeals.length(); i++)
			if (appeals.getJSONObject(i).getString("charity_id").equals(id))
				list.put(appealSummary(appeals.getJSONObject(i)));
		return reply.put("appeals", list);
	}

	/** With a charity id, the appeal must be that charity's or one that it supports. */
	private JSONObject appeal(String id, String charityId, JSONArray allowed) throws JSONException {
		JSONObject appeal = find("appeals", "appeal_id", id);
		if (appeal == null || !allows(allowed, appeal.getString("charity_id")))
			return null;
		JSONArray supported = appeal.getJSONArray("supported_charities");
		if (charityId != null && !charityId.equals(appeal.getString("charity_id"))
				&& !allows(supported, charityId))
			return null;
		JSONObject reply = appealSummary(appeal).put("success", true)
				.put("appeal_description", appeal.getString("appeal_description"))
				.put("target_amount", appeal.opt("target_amount"))
				.put("raised_amount", appeal.opt("raised_amount"));
		reply.put("youtube_video_id", appeal.opt("youtube_video_id"));
		JSONArray list = new JSONArray();
		for (int i = 0; i < supported.length(); i++)
			list.put(charitySummary(find("charities", "charity_id", supported.getString(i))));
		return reply.put("supported_charities", list);
	}

	private JSONArray givings(JSONObject donor) throws JSONException {
		JSONArray givings = donor.getJSONArray("givings");
		JSONArray list = new JSONArray();
		for (int i = 0; i < givings.length(); i++) {
			JSONObject giving = givings.getJSONObject(i);
			JSONObject charity = find("charities", "charity_id", giving.getString("charity_id"));
			list.put(new JSONObject().put("giving_amount", giving.getString("giving_amount"))
					.put("giving_frequency", desc(giving.getString("giving_frequency")))
					.put("giving_date_time", giving.isNull("giving_date_time") ? JSONObject.NULL
							: giving.getString("giving_date_time"))
					.put("charity_name", charity.getString("charity_name"))
					.put("charity_logo_url", image(charity.getString("logo")))
					.put("giving_type", desc(giving.getString("giving_type")))
					.put("giving_status", desc(giving.getString("giving_status"))));
		}
		return list;
	}

	private JSONObject charitySummary(JSONObject charity) throws JSONException {
		return new JSONObject().put("charity_id", charity.getString("charity_id"))
				.put("charity_name", charity.getString("charity_name"))
				.put("charity_logo_url", image(charity.getString("logo")));
	}

	private JSONObject appealSummary(JSONObject appeal) throws JSONException {
		return new JSONObject().put("appeal_id", appeal.getString("appeal_id"))
				.put("charity_id", appeal.getString("charity_id"))
				.put("appeal_title", appeal.getString("appeal_title"))
				.put("appeal_image_url", image(appeal.getString("image")));
	}

	private JSONObject find(String list, String key, String value) throws JSONException {
		JSONArray items = data.getJSONArray(list);
		for (int i = 0; i < items.length(); i++)
			if (items.getJSONObject(i).getString(key).equals(value))
				return items.getJSONObject(i);
		return null;
	}

	private static boolean allows(JSONArray ids, String id) throws JSONException {
		if (ids == null)
			return true;
		for (int i = 0; i < ids.length(); i++)
			if (ids.getString(i).equals(id))
				return true;
		return false;
	}

	private static JSONObject desc(String text) throws JSONException {
		return new JSONObject().put("desc", text);
	}

	private static String image(String name) {
		return CAMPAIGN + "/images/" + name;
	}

	private static JSONObject success() throws JSONException {
		return new JSONObject().put("success", true);
	}

	private static JSONObject failure(String error) throws JSONException {
		return new JSONObject().put("success", false).put("errors", new JSONArray().put(error));
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> params = new HashMap<String, String>();
		if (form == null || form.isEmpty())
			return params;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
					URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
