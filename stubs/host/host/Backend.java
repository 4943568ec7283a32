/*
 * Stand-in for the app's backend REST API (the real one can't be had here): a small HTTP server on 127.0.0.1 at a
 * free port, keeping in memory what the app sends. POST stores a resource and answers with what was stored (with a
 * new id where it had none), GET reads it, PATCH and PUT change it (sent to the collection, the one whose id the
 * body names), DELETE removes it. JSON:API bodies
 * ({"data": {...}}) are stored by their type, plain bodies ({"agent_request": {...}}) under their root key;
 * GET with ?include=a,b.c answers the related stored resources in "included"; GET of a whole collection (such as
 * v3/spokenLanguages) answers its JSON:API resources as one document {"data": [...]}. Requests that name a token
 * ("X-Authorization-Token: Bearer <t>") must name one that the server holds (an authorization token that was
 * created and not deleted), else 401; such a request that names a collection without an id (GET v2/identity) reads
 * the caller's own resource: the one the token belongs to. What the app only reads (an agent's identity, a reference
 * configuration) is put in first through {@link #put}, as the backend's own data. Where the real backend's behaviour
 * needs a rule, it is one plain method: which identity an authorization token belongs to (grantIdentity), what
 * accepting the consent changes (acceptConsent), where an offline media session's files go (addUploadUrl, a
 * collection of this server), where a posted plain resource such as a service-quality report is read
 * (addOwnUrl), what a case report opened for a reference says of its display (addCaseSettings), and what a guest
 * joining a pincode session does next (addNextAction). A multipart body is stored with its parts (form fields,
 * files' names and sizes).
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
	/** path (relative to the base URL) -> a document of the backend's own data, served as it is */
	private final Map<String, JsonElement> documents = new LinkedHashMap<>();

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

	/**
	 * Serves a document of the backend's own data as it is at this path (relative to the base URL), e.g. a settings
	 * file that a reference configuration links to by its full URL.
	 */
	public synchronized void putDocument(String path, JsonElement document) {
		documents.put(path, document);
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

	/**
	 * The id of the caller's own resource in a collection that the request names without an id (GET v2/identity):
	 * the resource kept under the token itself, else the one the token belongs to (its "identity" relationship).
	 */
	private String ownResource(String collection, String token) {
		if (collection(collection).containsKey(token)) {
			return token;
		}
		for (JsonObject ref : references(collection(TOKENS).get(token))) {
			String home = typeHomes.get(ref.get("type").getAsString());
			if (collection.equals(home) && collection(collection).containsKey(ref.get("id").getAsString())) {
				return ref.get("id").getAsString();
			}
		}
		return null;
	}

	/**
	 * Rule of the real backend: an authorization token is created from a temporary token (the code of the activation
	 * link, here the temporary token's id, as no message is sent) and belongs to the identity that temporary token
	 * was sent to, the identity whose e-mail address or phone number is its destination. False when there is none.
	 */
	private boolean grantIdentity(JsonObject authorizationToken) {
		JsonElement code = attribute(authorizationToken, "temporary-token");
		String temporaryTokens = typeHomes.get("temporary-tokens");
		JsonObject temporaryToken = code == null || temporaryTokens == null ? null : collection(temporaryTokens).get(code.getAsString());
		JsonElement destination = attribute(temporaryToken, "destination");
		String identities = typeHomes.get("identities");
		if (destination == null || identities == null) {
			return false;
		}
		for (JsonObject identity : collection(identities).values()) {
			if (destination.equals(attribute(identity, "email-address")) || destination.equals(attribute(identity, "phone-number"))) {
				JsonObject ref = new JsonObject();
				ref.addProperty("type", "identities");
				ref.add("id", identity.get("id"));
				JsonObject relation = new JsonObject();
				relation.add("data", ref);
				JsonObject relationships = authorizationToken.has("relationships") ? authorizationToken.getAsJsonObject("relationships") : new JsonObject();
				relationships.add("identity", relation);
				authorizationToken.add("relationships", relationships);
				return true;
			}
		}
		return false;
	}

	/**
	 * Rule of the real backend: an identity that accepts the consent it is asked for (its "accept-consent" names its
	 * consent relationship) no longer requires a consent.
	 */
	private static void acceptConsent(JsonObject identity) {
		JsonElement accepted = attribute(identity, "accept-consent");
		List<JsonObject> consent = references(identity.has("relationships") ? identity.getAsJsonObject("relationships").get("consent") : null);
		if (accepted != null && !consent.isEmpty() && accepted.equals(consent.get(0).get("id"))) {
			identity.getAsJsonObject("attributes").addProperty("require-consent", false);
		}
	}

	private static JsonElement attribute(JsonObject resource, String name) {
		if (resource == null || !resource.has("attributes") || !resource.get("attributes").isJsonObject()) {
			return null;
		}
		JsonElement value = resource.getAsJsonObject("attributes").get(name);
		return value == null || value.isJsonNull() ? null : value;
	}

	/** The resource identifiers a relationship ({"data": {...}} or {"data": [...]}) names, or all of a resource's. */
	private static List<JsonObject> references(JsonElement element) {
		List<JsonObject> refs = new ArrayList<>();
		if (element == null || !element.isJsonObject()) {
			return refs;
		}
		JsonObject object = element.getAsJsonObject();
		if (object.has("relationships") && object.get("relationships").isJsonObject()) {
			for (Map.Entry<String, JsonElement> e : object.getAsJsonObject("relationships").entrySet()) {
				refs.addAll(references(e.getValue()));
			}
			return refs;
		}
		JsonElement data = object.get("data");
		List<JsonElement> items = new ArrayList<>();
		if (data != null && data.isJsonArray()) {
			data.getAsJsonArray().forEach(items::add);
		} else if (data != null && data.isJsonObject()) {
			items.add(data);
		}
		for (JsonElement item : items) {
			if (item.isJsonObject() && item.getAsJsonObject().has("type") && item.getAsJsonObject().has("id")) {
				refs.add(item.getAsJsonObject());
			}
		}
		return refs;
	}

	private static JsonObject errors(int status, String detail) {
		JsonObject error = new JsonObject();
		error.addProperty("status", String.valueOf(status));
		error.addProperty("detail", detail);
		JsonArray list = new JsonArray();
		list.add(error);
		JsonObject doc = new JsonObject();
		doc.add("errors", list);
		return doc;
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
		if (id == null && token != null) {
			id = ownResource(collection, token); // a resource of the caller's own, such as its identity
		}
		switch (method) {
			case "POST": {
				if (id != null && !collection(collection).containsKey(id)) {
					// a sub-resource, e.g. POST v1.7/external/propositions/{id}/signature
					collection = path;
					id = null;
				}
				JsonObject stored = store(collection, id, body, headers);
				if (collection.equals(TOKENS) && !grantIdentity(stored)) {
					collection(TOKENS).remove(stored.get("id").getAsString());
					return new Object[] {422, errors(422, "no identity for this temporary token")};
				}
				return new Object[] {201, wrap(stored, collection, query)};
			}
			case "GET": {
				if (documents.containsKey(path)) {
					return new Object[] {200, documents.get(path)};
				}
				if (id == null) {
					// JSON:API resources answer as one collection document {"data": [...]}, others as a list of documents
					JsonArray list = new JsonArray();
					JsonArray data = new JsonArray();
					for (JsonObject resource : collection(collection).values()) {
						list.add(outer(resource));
						if (!resource.has("_root")) {
							data.add(resource.deepCopy());
						}
					}
					if (data.size() == list.size()) {
						JsonObject doc = new JsonObject();
						doc.add("data", data);
						return new Object[] {200, doc};
					}
					return new Object[] {200, list};
				}
				JsonObject stored = collection(collection).get(id);
				return stored == null ? new Object[] {404, null} : new Object[] {200, wrap(stored, collection, query)};
			}
			case "PATCH":
			case "PUT": {
				JsonObject change = inner(parse(body));
				if (id == null && change.has("id") && change.get("id").isJsonPrimitive()) {
					id = change.get("id").getAsString(); // a change sent to the collection names its resource in its body
				}
				JsonObject stored = id == null ? null : collection(collection).get(id);
				if (stored == null) {
					return new Object[] {404, null};
				}
				merge(stored, change);
				acceptConsent(stored);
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
			if (type.startsWith("multipart/")) {
				resource.add("parts", parts(body, type));
			}
		}
		if (id == null) {
			id = resource.has("id") && !resource.get("id").isJsonNull() ? resource.get("id").getAsString() : String.valueOf(ids.incrementAndGet());
		}
		addOwnUrl(resource, collection, id);
		addUploadUrl(resource, collection, id);
		addCaseSettings(resource, headers);
		addNextAction(resource);
		return put(collection, id, resource);
	}

	/**
	 * Rule of the real backend: an offline media session is answered with the URL its files are uploaded to
	 * (attribute "uploadUrl"); here a collection of this server, next to the session: {@code <session>/files}.
	 */
	private void addUploadUrl(JsonObject resource, String collection, String id) {
		if (resource.has("type") && "offlineMediaSessions".equals(resource.get("type").getAsString())) {
			JsonObject attributes = resource.has("attributes") ? resource.getAsJsonObject("attributes") : new JsonObject();
			attributes.addProperty("uploadUrl", baseUrl() + collection + "/" + id + "/files");
			resource.add("attributes", attributes);
		}
	}

	/**
	 * Rule of the real backend: a case report opened with a reference's token (X-Authorization: Token
	 * reference="<ref>") carries the display settings the backend keeps with that reference, here the members
	 * display_name_mode, display_name and display_consent of the "reference" object of the reference's document.
	 */
	private void addCaseSettings(JsonObject resource, Map<String, String> headers) {
		String auth = headers.getOrDefault("x-authorization", "");
		if (!"case-report".equals(resource.has("_root") ? resource.get("_root").getAsString() : null) || !auth.startsWith("Token reference=")) {
			return;
		}
		JsonElement document = documents.get("v1.7/attendee/references/" + auth.substring("Token reference=".length()).replace("\"", ""));
		JsonElement reference = document == null || !document.isJsonObject() ? null : document.getAsJsonObject().get("reference");
		for (String name : new String[] {"display_name_mode", "display_name", "display_consent"}) {
			if (reference != null && reference.isJsonObject() && reference.getAsJsonObject().has(name) && !resource.has(name)) {
				resource.add(name, reference.getAsJsonObject().get(name));
			}
		}
	}

	/**
	 * Rule of the real backend: a guest who connects to a pincode session (a "calls" resource) is answered with its
	 * next action "wait": the backend tells the pincode's agent that the guest is ready, and the agent calls the guest.
	 */
	private static void addNextAction(JsonObject resource) {
		if (resource.has("type") && "calls".equals(resource.get("type").getAsString()) && attribute(resource, "next-action") == null) {
			resource.getAsJsonObject("attributes").addProperty("next-action", "wait");
		}
	}

	/** The parts of a multipart body by name: a form field's value, or a file's name, content type and size. */
	private static JsonObject parts(byte[] body, String contentType) {
		JsonObject parts = new JsonObject();
		int at = contentType.indexOf("boundary=");
		if (at < 0) {
			return parts;
		}
		String boundary = "--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0) {
				continue;
			}
			String head = part.substring(0, end);
			String content = part.substring(end + 4).replaceFirst("\r\n$", "");
			Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(head);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			Matcher type = Pattern.compile("(?i)content-type: *([^\r\n]*)").matcher(head);
			if (!name.find()) {
				continue;
			}
			if (file.find()) {
				JsonObject f = new JsonObject();
				f.addProperty("filename", file.group(1));
				f.addProperty("content-type", type.find() ? type.group(1).trim() : "");
				f.addProperty("size", content.length());
				parts.add(name.group(1), f);
			} else {
				parts.addProperty(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return parts;
	}

	/**
	 * Rule of the real backend: a plain (non-JSON:API) resource the app posts, such as a service-quality report, is
	 * answered with the URL where the stored resource is read ("url"), unless it names one itself.
	 */
	private void addOwnUrl(JsonObject resource, String collection, String id) {
		if (resource.has("_root") && !resource.has("url")) {
			resource.addProperty("url", baseUrl() + collection + "/" + id);
		}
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
		JsonElement relationships = resource.get("relationships");
		if (relationships == null || !relationships.isJsonObject()) {
			return found;
		}
		for (JsonObject ref : references(relationships.getAsJsonObject().get(name))) {
			String home = typeHomes.get(ref.get("type").getAsString());
			JsonObject target = home == null ? null : collection(home).get(ref.get("id").getAsString());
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

	/**
	 * A PATCH: a JSON:API resource replaces each attribute and relationship it names (the others stay, the id and
	 * type don't change); a plain resource is merged member by member, into nested objects too.
	 */
	private static void merge(JsonObject into, JsonObject change) {
		boolean jsonApi = change.has("attributes") || change.has("relationships");
		for (Map.Entry<String, JsonElement> e : change.entrySet()) {
			JsonElement old = into.get(e.getKey());
			if (jsonApi && (e.getKey().equals("id") || e.getKey().equals("type"))) {
				continue;
			}
			if (jsonApi && old != null && old.isJsonObject() && e.getValue().isJsonObject()) {
				for (Map.Entry<String, JsonElement> member : e.getValue().getAsJsonObject().entrySet()) {
					old.getAsJsonObject().add(member.getKey(), member.getValue());
				}
			} else if (!jsonApi && old != null && old.isJsonObject() && e.getValue().isJsonObject()) {
				merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
			} else {
				into.add(e.getKey(), e.getValue());
			}
		}
	}

	/** [collection, id]: "v2/pincodes/12" -> ["v2/pincodes", "12"]; a path naming a known collection has no id. */
	private String[] split(String path) {
		// The agent's user endpoint and the guest's external endpoint name the same case reports.
		path = path.replaceFirst("^v1\\.7/user/case-reports", "v1.7/external/case-reports");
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
