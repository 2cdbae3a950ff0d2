/*
 * Stand-in for the StackMob cloud server, which is gone: a small in-memory server for the calls
 * that the StackMob Java SDK makes for this app (users with password login and MAC tokens, and
 * upsert, equality query and delete on any schema). Run it with
 * java stackmobserver.StackMobServer [port] and point the app at it with -Dstackmob.host=127.0.0.1:port.
 */
package stackmobserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StackMobServer {

	/**
	 * Tokens are reported as lasting this many seconds, but nothing here ever expires them. An
	 * access token keeps working until the server stops, unlike a real OAuth 2 server, which
	 * enforces the expires_in it reports.
	 */
	private static final int EXPIRES_IN = 3600;
	private final HttpServer http;
	/** schema -> id -> stored object, keys as received */
	private final Map<String, Map<String, JsonObject>> schemas = new HashMap<String, Map<String, JsonObject>>();
	/** access or refresh token -> username */
	private final Map<String, String> accessTokens = new HashMap<String, String>();
	private final Map<String, String> refreshTokens = new HashMap<String, String>();

	public StackMobServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		StackMobServer server = new StackMobServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("StackMob stand-in listening on 127.0.0.1:" + server.getPort());
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String[] path = ex.getRequestURI().getPath().substring(1).split("/");
		String body = read(ex.getRequestBody());
		int code = 200;
		JsonElement reply;
		if (path[0].equals("user") && path.length == 2 && method.equals("POST")) {
			Map<String, String> form = params(body);
			String user = path[1].equals("accessToken") ? passwordUser(form.get("username"), form.get("password"))
					: refreshTokens.remove(form.get("refresh_token"));
			reply = user == null ? error("invalid_grant") : tokens(user);
			if (user == null) code = 401;
		} else if (path[0].equals("user") && path.length == 2 && path[1].equals("loggedInUser")) {
			JsonObject user = table("user").get(accessTokens.get(macId(ex.getRequestHeaders().getFirst("Authorization"))));
			reply = user == null ? error("not logged in") : withoutPassword(user);
			if (user == null) code = 401;
		} else if (method.equals("POST") && path.length == 1) {
			JsonObject in = new JsonParser().parse(body).getAsJsonObject();
			String idKey = idKey(path[0]);
			JsonObject old = table(path[0]).get(in.get(idKey).getAsString());
			if (old != null && path[0].equals("user") && in.has("password")) {
				code = 409;
				reply = error("Duplicate key for schema user");
			} else {
				long now = System.currentTimeMillis();
				JsonObject obj = old == null ? new JsonObject() : old;
				if (old == null) obj.addProperty("createddate", now);
				for (Map.Entry<String, JsonElement> e : in.entrySet()) obj.add(e.getKey(), e.getValue());
				obj.addProperty("lastmoddate", now);
				table(path[0]).put(obj.get(idKey).getAsString(), obj);
				code = old == null ? 201 : 200;
				reply = withoutPassword(obj);
			}
		} else if (method.equals("GET") && path.length == 1) {
			JsonArray list = new JsonArray();
			Map<String, String> query = params(ex.getRequestURI().getRawQuery());
			for (JsonObject obj : table(path[0]).values())
				if (matches(obj, query)) list.add(withoutPassword(obj));
			reply = list;
		} else if (method.equals("DELETE") && path.length == 2 && table(path[0]).remove(path[1]) != null) {
			reply = new JsonObject();
		} else {
			code = 404;
			reply = error("not found");
		}
		byte[] out = reply.toString().getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private Map<String, JsonObject> table(String schema) {
		if (!schemas.containsKey(schema)) schemas.put(schema, new LinkedHashMap<String, JsonObject>());
		return schemas.get(schema);
	}

	private static String idKey(String schema) {
		return schema.equals("user") ? "username" : schema + "_id";
	}

	private String passwordUser(String name, String password) {
		JsonObject user = name == null ? null : table("user").get(name);
		if (user == null || password == null || !user.has("password")
				|| !password.equals(user.get("password").getAsString())) return null;
		return name;
	}

	private JsonObject tokens(String user) {
		String access = UUID.randomUUID().toString();
		String refresh = UUID.randomUUID().toString();
		accessTokens.put(access, user);
		refreshTokens.put(refresh, user);
		JsonObject o = new JsonObject();
		o.addProperty("access_token", access);
		o.addProperty("mac_key", UUID.randomUUID().toString());
		o.addProperty("expires_in", EXPIRES_IN);
		o.addProperty("refresh_token", refresh);
		o.addProperty("token_type", "mac");
		JsonObject sm = new JsonObject();
		sm.add("user", withoutPassword(table("user").get(user)));
		o.add("stackmob", sm);
		return o;
	}

	/** The id of an 'Authorization: MAC id="...",ts=...' header. */
	private static String macId(String auth) {
		// Only the token id is read from the header. The MAC signature and timestamp that a
		// MAC-token request carries are never checked, whereas the MAC token scheme has the server
		// verify them.
		if (auth == null || !auth.startsWith("MAC id=\"")) return null;
		int start = "MAC id=\"".length();
		return auth.substring(start, auth.indexOf('"', start));
	}

	private static boolean matches(JsonObject obj, Map<String, String> query) {
		for (Map.Entry<String, String> q : query.entrySet()) {
			JsonElement value = obj.get(q.getKey().toLowerCase());
			if (value == null || value.isJsonNull() || !value.isJsonPrimitive()
					|| !value.getAsString().equals(q.getValue())) return false;
		}
		return true;
	}

	/** A user (an object with a username) is never sent back with its password. */
	private static JsonObject withoutPassword(JsonObject obj) {
		JsonObject copy = new JsonObject();
		for (Map.Entry<String, JsonElement> e : obj.entrySet())
			if (!e.getKey().equals("password") || !obj.has("username")) copy.add(e.getKey(), e.getValue());
		return copy;
	}

	private static JsonObject error(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("error", message);
		return o;
	}

	private static Map<String, String> params(String s) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (s == null || s.isEmpty()) return map;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) buf.write(b, 0, n);
		return buf.toString("UTF-8");
	}
}
