/*
 * Stand-in for the app's backend REST API (the real one can't be had here): a small HTTP server on 127.0.0.1 at a
 * free port, keeping in memory what the app sends. POST stores a resource and answers with what was stored (with a
 * new id where it had none), GET reads it, PATCH and PUT change it, DELETE removes it. JSON:API bodies
 * ({"data": {...}}) are stored by their type, plain bodies ({"agent_request": {...}}) under their root key;
 * GET with ?include=a,b.c answers the related stored resources in "included". Requests that name a token
 * ("X-Authorization-Token: Bearer <t>") must name one that the server holds (an authorization token that was
 * created and not deleted), else 401. What the app only reads (an agent's identity, a reference configuration)
 * is put in first through {@link #put}, as the backend's own data.
 */
package host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class Backend implements AutoCloseable {
	/** One request as the server received it. */
	public static final class Exchange {
		public final String method;
		public final String path;
		public final String query;
		public final Map<String, String> headers;
		public final byte[] body;
		public final int status;

		Exchange(String method, String path, String query, Map<String, String> headers, byte[] body, int status) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.headers = headers;
			this.body = body;
			this.status = status;
		}

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}

		@Override
		public String toString() {
			return method + " " + path + (query == null ? "" : "?" + query) + " -> " + status;
		}
	}

	private static final String TOKENS = "v2/authorization-tokens";

	private final HttpServer server;
	private final Gson gson = new Gson();
	private final AtomicInteger ids = new AtomicInteger(1000);
	/** collection path (e.g. "v2/pincodes") -> id -> stored resource */
	private final Map<String, Map<String, JsonObject>> store = new LinkedHashMap<>();
	/** JSON:API type -> collection path where resources of that type are kept */
	private final Map<String, String> typeHomes = new LinkedHashMap<>();
	private final List<Exchange> log = Collections.synchronizedList(new ArrayList<>());

	public Backend() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The API's base URL, as the app's environments name it (ends with "/api/"). */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
	}

	/** Puts a resource of the backend's own data, e.g. put("v2/identity", "agent-token", identity). */
	public synchronized JsonObject put(String collection, String id, JsonObject resource) {
		resource.addProperty("id", id);
		if (resource.has("type")) {
			typeHomes.putIfAbsent(resource.get("type").getAsString(), collection);
		}
		collection(collection).put(id, resource);
		return resource;
	}

	public synchronized JsonObject get(String collection, String id) {
		JsonObject resource = collection(collection).get(id);
		return resource == null ? null : resource.deepCopy();
	}

	public synchronized List<JsonObject> all(String collection) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject resource : collection(collection).values()) {
			list.add(resource.deepCopy());
		}
		return list;
	}

	public List<Exchange> requests() {
		synchronized (log) {
			return new ArrayList<>(log);
		}
	}

	/** The last request whose method and path match (path relative to the base URL, a regular expression). */
	public Exchange last(String method, String pathPattern) {
		List<Exchange> list = requests();
		for (int i = list.size() - 1; i >= 0; i--) {
			Exchange e = list.get(i);
			if (e.method.equals(method) && e.path.matches(pathPattern)) {
				return e;
			}
		}
		return null;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private Map<String, JsonObject> collection(String path) {
		return store.computeIfAbsent(path, k -> new LinkedHashMap<>());
	}

	private void handle(HttpExchange http) throws IOException {
		String method = http.getRequestMethod();
		String path = http.getRequestURI().getPath().replaceFirst("^/+", "").replaceFirst("^api/", "");
		String query = http.getRequestURI().getRawQuery();
		Map<String, String> headers = new LinkedHashMap<>();
		http.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), String.join(",", v)));
		byte[] body = read(http.getRequestBody());
		int status;
		byte[] answer;
		try {
			Object[] result = answer(method, path, query, headers, body);
			status = (Integer) result[0];
			answer = result[1] == null ? new byte[0] : gson.toJson((JsonElement) result[1]).getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			status = 400;
			answer = ("{\"errors\":[{\"detail\":" + gson.toJson(String.valueOf(e.getMessage())) + "}]}").getBytes(StandardCharsets.UTF_8);
		}
		log.add(new Exchange(method, path, query, headers, body, status));
		String accept = headers.getOrDefault("accept", "");
		http.getResponseHeaders().set("Content-Type", accept.contains("vnd.api+json") ? "application/vnd.api+json" : "application/json");
		if (answer.length == 0) {
			http.sendResponseHeaders(status, -1);
		} else {
			http.sendResponseHeaders(status, answer.length);
			try (OutputStream out = http.getResponseBody()) {
				out.write(answer);
			}
		}
		http.close();
	}

	private synchronized Object[] answer(String method, String path, String query, Map<String, String> headers, byte[] body) {
		String token = bearer(headers.get("x-authorization-token"));
		if (token != null && !collection(TOKENS).containsKey(token)) {
			return new Object[] {401, null};
		}
		String[] target = split(path);
		String collection = target[0];
		String id = target[1];
		if (id == null && token != null && collection(collection).containsKey(token)) {
			id = token; // a resource of the caller's own, such as its identity
		}
		switch (method) {
			case "POST": {
				if (id != null && !collection(collection).containsKey(id)) {
					// a sub-resource, e.g. POST v1.7/external/propositions/{id}/signature
					collection = path;
					id = null;
				}
				JsonObject stored = store(collection, id, body, headers);
				return new Object[] {201, wrap(stored, collection, query)};
			}
			case "GET": {
				if (id == null) {
					JsonArray list = new JsonArray();
					for (JsonObject resource : collection(collection).values()) {
						list.add(outer(resource));
					}
					return new Object[] {200, list};
				}
				JsonObject stored = collection(collection).get(id);
				return stored == null ? new Object[] {404, null} : new Object[] {200, wrap(stored, collection, query)};
			}
			case "PATCH":
			case "PUT": {
				JsonObject stored = id == null ? null : collection(collection).get(id);
				if (stored == null) {
					return new Object[] {404, null};
				}
				JsonObject change = inner(parse(body));
				merge(stored, change);
				return new Object[] {200, wrap(stored, collection, query)};
			}
			case "DELETE": {
				JsonObject removed = id == null ? null : collection(collection).remove(id);
				return new Object[] {removed == null ? 404 : 204, null};
			}
			default:
				return new Object[] {405, null};
		}
	}

	/** Stores a posted body: a JSON document, or the parts of a multipart or other upload. */
	private JsonObject store(String collection, String id, byte[] body, Map<String, String> headers) {
		String type = headers.getOrDefault("content-type", "");
		JsonObject resource;
		if (type.contains("json")) {
			JsonElement parsed = parse(body);
			resource = inner(parsed);
			if (parsed.isJsonObject() && !parsed.getAsJsonObject().has("data") && parsed.getAsJsonObject().size() == 1) {
				resource.addProperty("_root", parsed.getAsJsonObject().keySet().iterator().next());
			}
		} else {
			resource = new JsonObject();
			resource.addProperty("content-type", type);
			resource.addProperty("size", body.length);
		}
		if (id == null) {
			id = resource.has("id") && !resource.get("id").isJsonNull() ? resource.get("id").getAsString() : String.valueOf(ids.incrementAndGet());
		}
		return put(collection, id, resource);
	}

	/** The answer document: {"data": resource, "included": [...]} or {"root": resource}. */
	private JsonObject wrap(JsonObject resource, String collection, String query) {
		JsonObject doc = outer(resource);
		String include = param(query, "include");
		if (include != null && doc.has("data")) {
			JsonArray included = new JsonArray();
			for (String chain : include.split(",")) {
				List<JsonObject> from = Collections.singletonList(resource);
				for (String name : chain.split("\\.")) {
					List<JsonObject> next = new ArrayList<>();
					for (JsonObject r : from) {
						next.addAll(related(r, name));
					}
					for (JsonObject r : next) {
						if (!included.contains(r)) {
							included.add(r);
						}
					}
					from = next;
				}
			}
			doc.add("included", included);
		}
		return doc;
	}

	private List<JsonObject> related(JsonObject resource, String name) {
		List<JsonObject> found = new ArrayList<>();
		JsonObject relationships = resource.has("relationships") ? resource.getAsJsonObject("relationships") : null;
		if (relationships == null || !relationships.has(name) || !relationships.get(name).isJsonObject()) {
			return found;
		}
		JsonElement data = relationships.getAsJsonObject(name).get("data");
		List<JsonElement> refs = new ArrayList<>();
		if (data != null && data.isJsonArray()) {
			data.getAsJsonArray().forEach(refs::add);
		} else if (data != null && data.isJsonObject()) {
			refs.add(data);
		}
		for (JsonElement ref : refs) {
			JsonObject r = ref.getAsJsonObject();
			String home = typeHomes.get(r.get("type").getAsString());
			JsonObject target = home == null ? null : collection(home).get(r.get("id").getAsString());
			if (target != null) {
				found.add(target);
			}
		}
		return found;
	}

	private JsonObject outer(JsonObject resource) {
		JsonObject copy = resource.deepCopy();
		JsonObject doc = new JsonObject();
		if (copy.has("_root")) {
			String root = copy.remove("_root").getAsString();
			doc.add(root, copy);
		} else {
			doc.add("data", copy);
		}
		return doc;
	}

	/** The resource in a document: its "data", or the value of its single root key. */
	private static JsonObject inner(JsonElement doc) {
		if (!doc.isJsonObject()) {
			return new JsonObject();
		}
		JsonObject object = doc.getAsJsonObject();
		if (object.has("data") && object.get("data").isJsonObject()) {
			return object.getAsJsonObject("data");
		}
		if (object.size() == 1 && object.entrySet().iterator().next().getValue().isJsonObject()) {
			return object.entrySet().iterator().next().getValue().getAsJsonObject();
		}
		return object;
	}

	private static void merge(JsonObject into, JsonObject change) {
		for (Map.Entry<String, JsonElement> e : change.entrySet()) {
			JsonElement old = into.get(e.getKey());
			if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) {
				merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
			} else {
				into.add(e.getKey(), e.getValue());
			}
		}
	}

	/** [collection, id]: "v2/pincodes/12" -> ["v2/pincodes", "12"]; a path naming a known collection has no id. */
	private String[] split(String path) {
		if (store.containsKey(path) || !path.contains("/")) {
			return new String[] {path, null};
		}
		int slash = path.lastIndexOf('/');
		String head = path.substring(0, slash);
		String tail = path.substring(slash + 1);
		if (head.matches("v[0-9.]+")) {
			return new String[] {path, null};
		}
		return new String[] {head, URLDecoder.decode(tail, StandardCharsets.UTF_8)};
	}

	private static JsonElement parse(byte[] body) {
		String text = new String(body, StandardCharsets.UTF_8).trim();
		return text.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
	}

	private static String bearer(String header) {
		if (header == null) {
			return null;
		}
		return header.startsWith("Bearer ") ? header.substring(7).trim() : header.trim();
	}

	private static String param(String query, String name) {
		if (query == null) {
			return null;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
