/*
 * BoxStandIn: a stand-in for the Box REST API 2.0, for trying BoxFileClient here. Box is a cloud
 * service that cannot be had on this machine, so this small server (JDK HttpServer plus Jackson)
 * takes its place on 127.0.0.1. It keeps a folder tree (root folder "0"), files with their bytes
 * and versions, trash, shared links, locks and metadata instances in memory and answers, from that
 * state, the calls BoxFileClient makes:
 *
 *   API (/2.0):     users/me; folders (POST); files|folders/{id} (GET, PUT: move, rename, describe,
 *                   tag, shared link, lock; POST: restore from trash; DELETE, with If-Match);
 *                   {id}/trash (GET, DELETE); {id}/copy; folders/{id}/items (marker or offset
 *                   paging); folders/trash/items; search; files/{id}/versions, versions/current;
 *                   files/{id}/content (Range); {id}/metadata[/{scope}/{template}] (GET, POST,
 *                   PUT as JSON Patch, DELETE)
 *   Upload (/api/2.0): files/content and files/{id}/content (multipart: attributes, file);
 *                   files[/{id}]/upload_sessions; upload_sessions/{sid} (PUT part with
 *                   Content-Range and Digest, GET, DELETE), /parts, /commit (JSON body, Digest of the whole)
 *
 * Any "Authorization: Bearer <token>" is accepted (sign-in is not rebuilt); without one the answer
 * is 401. Errors come back as {"type":"error","status":..,"code":..,"message":..}. Thumbnails are
 * not made. Upload sessions use parts of PART_SIZE bytes.
 *
 * Tests: HttpServer s = BoxStandIn.start(0); int port = s.getAddress().getPort(); point the client's
 * BaseURL at http://127.0.0.1:<port>/2.0 and UploadBaseURL at http://127.0.0.1:<port>/api/2.0;
 * s.stop(0) ends it.
 */
package box;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoxStandIn {

  public static final int PART_SIZE = 1 << 20;
  private static final ObjectMapper M = new ObjectMapper();
  private static final Pattern PATH = Pattern.compile("^/(api/)?2\\.0/(.*)$");
  private static final Pattern ITEM = Pattern.compile("^(files|folders)/([^/]+)(/.*)?$");
  private static final Pattern SESSION = Pattern.compile("^files/upload_sessions/([^/]+)(/parts|/commit)?$");

  static final class Version {
    final String id;
    final byte[] data;
    final String createdAt = now();

    Version(String id, byte[] data) {
      this.id = id;
      this.data = data;
    }
  }

  final class Item {
    final String id;
    final boolean folder;
    String name;
    String parentId;
    String description = "";
    String syncState = "not_synced";
    JsonNode tags = M.createArrayNode();
    int etag;
    final String createdAt = now();
    String modifiedAt = createdAt;
    String contentCreatedAt = createdAt;
    String contentModifiedAt = createdAt;
    String trashedAt;
    ObjectNode sharedLink;
    JsonNode lock;
    final List<Version> versions = new ArrayList<>();
    final Map<String, ObjectNode> metadata = new LinkedHashMap<>();

    Item(boolean folder, String name, String parentId) {
      this.id = String.valueOf(nextId++);
      this.folder = folder;
      this.name = name;
      this.parentId = parentId;
      items.put(id, this);
    }

    Version current() {
      return versions.get(versions.size() - 1);
    }

    void touch() {
      etag++;
      modifiedAt = now();
    }
  }

  static final class Session {
    String id, fileName, folderId, fileId;
    long size;
    final TreeMap<Long, ObjectNode> parts = new TreeMap<>();
    final Map<Long, byte[]> data = new HashMap<>();
  }

  /** A Box error answer. */
  static final class Fail extends RuntimeException {
    final int status;
    final String code;

    Fail(int status, String code, String message) {
      super(message);
      this.status = status;
      this.code = code;
    }
  }

  private final Map<String, Item> items = new LinkedHashMap<>();
  private final Map<String, Session> sessions = new HashMap<>();
  private int nextId;

  public BoxStandIn() {
    new Item(true, "All Files", null);
    nextId = 100;
  }

  /** Starts the stand-in on 127.0.0.1 (port 0: any free port). */
  public static HttpServer start(int port) throws IOException {
    BoxStandIn box = new BoxStandIn();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", ex -> {
      synchronized (box) {
        box.handle(ex);
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18081);
    System.out.println("Box stand-in on http://127.0.0.1:" + s.getAddress().getPort() + "/2.0");
  }

  private static String now() {
    return OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString();
  }

  // ---- dispatch ----

  private void handle(HttpExchange ex) throws IOException {
    try {
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      if (auth == null || !auth.startsWith("Bearer ")) throw new Fail(401, "unauthorized", "The access token is missing.");
      Matcher m = PATH.matcher(ex.getRequestURI().getRawPath());
      if (!m.matches()) throw new Fail(404, "not_found", "No such endpoint.");
      byte[] body = ex.getRequestBody().readAllBytes();
      Map<String, String> q = query(ex.getRequestURI().getRawQuery());
      String upload = "http://" + ex.getRequestHeaders().getFirst("Host") + "/api/2.0/files/upload_sessions/";
      Object answer = route(ex, ex.getRequestMethod(), m.group(2), q, body, upload);
      if (answer instanceof byte[]) {
        send(ex, ex.getResponseHeaders().containsKey("Content-Range") ? 206 : 200, "application/octet-stream", (byte[]) answer);
      } else if (answer == null) {
        ex.sendResponseHeaders(204, -1);
      } else {
        send(ex, ex.getRequestMethod().equals("POST") ? 201 : 200, "application/json", M.writeValueAsBytes(answer));
      }
    } catch (Fail f) {
      ObjectNode e = M.createObjectNode().put("type", "error").put("status", f.status).put("code", f.code).put("message", f.getMessage());
      send(ex, f.status, "application/json", M.writeValueAsBytes(e));
    } catch (RuntimeException e) {
      send(ex, 400, "application/json", M.writeValueAsBytes(M.createObjectNode().put("type", "error").put("status", 400)
          .put("code", "bad_request").put("message", String.valueOf(e))));
    } finally {
      ex.close();
    }
  }

  private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
    ex.getResponseBody().write(data);
  }

  private Object route(HttpExchange ex, String verb, String path, Map<String, String> q, byte[] body, String upload) throws IOException {
    String head = verb + " " + path;
    Matcher s = SESSION.matcher(path);
    if (head.equals("GET users/me")) return me();
    if (head.equals("POST folders")) return createFolder(json(body));
    if (head.equals("GET folders/trash/items")) return trashItems(q);
    if (head.equals("GET search")) return search(q);
    if (head.equals("POST files/content")) return uploadFile(null, ex, body);
    if (head.equals("POST files/upload_sessions")) return newSession(null, json(body), upload);
    if (s.matches()) return session(ex, verb, sessions.get(s.group(1)), s.group(2), q, body, upload);
    Matcher m = ITEM.matcher(path);
    if (!m.matches()) throw new Fail(404, "not_found", "No such endpoint.");
    Item it = items.get(m.group(2));
    if (it == null || it.folder != m.group(1).equals("folders")) throw new Fail(404, "not_found", "Item " + m.group(2) + " not found.");
    String sub = m.group(3) == null ? "" : m.group(3);
    if (sub.equals("/trash")) {
      if (!trashed(it)) throw new Fail(404, "not_trashed", "The item is not in the trash.");
      if (verb.equals("GET")) return json(it);
      purge(it);
      return null;
    }
    if (verb.equals("POST") && sub.isEmpty()) return restore(it, json(body));
    if (trashed(it)) throw new Fail(404, "trashed", "Item " + it.id + " is trashed.");
    switch (verb + " " + sub) {
      case "GET ":
        return json(it);
      case "PUT ":
        return update(it, json(body), ex.getRequestHeaders().getFirst("If-Match"));
      case "DELETE ":
        return delete(it, ex.getRequestHeaders().getFirst("If-Match"), "true".equals(q.get("recursive")));
      case "POST /copy":
        return copy(it, json(body));
      case "GET /items":
        return listFolder(it, q);
      case "GET /versions":
        return versions(it, q);
      case "POST /versions/current":
        return promote(it, json(body));
      case "GET /content":
        return content(ex, it, q);
      case "POST /content":
        return uploadFile(it, ex, body);
      case "POST /upload_sessions":
        return newSession(it, json(body), upload);
      case "GET /metadata":
        return M.createObjectNode().put("limit", 100).set("entries", M.valueToTree(it.metadata.values()));
      default:
        if (sub.startsWith("/metadata/")) return metadata(it, verb, sub.substring(10), body);
        throw new Fail(405, "method_not_allowed", verb + " " + path + " is not answered.");
    }
  }

  // ---- items ----

  private boolean trashed(Item it) {
    for (Item i = it; i != null; i = i.parentId == null ? null : items.get(i.parentId)) {
      if (i.trashedAt != null) return true;
    }
    return false;
  }

  private List<Item> children(Item folder) {
    List<Item> list = new ArrayList<>();
    for (Item i : items.values()) {
      if (folder.id.equals(i.parentId)) list.add(i);
    }
    return list;
  }

  private long size(Item it) {
    if (!it.folder) return it.current().data.length;
    long sum = 0;
    for (Item c : children(it)) {
      if (c.trashedAt == null) sum += size(c);
    }
    return sum;
  }

  private Item folder(JsonNode parent) {
    Item f = items.get(parent.path("id").asText("0"));
    if (f == null || !f.folder || trashed(f)) throw new Fail(404, "not_found", "The parent folder was not found.");
    return f;
  }

  private void checkName(Item folder, String name, Item self) {
    if (name == null || name.isEmpty()) throw new Fail(400, "bad_request", "A name is needed.");
    for (Item c : children(folder)) {
      if (c != self && c.trashedAt == null && c.name.equals(name)) throw new Fail(409, "item_name_in_use", "Item with the same name already exists");
    }
  }

  private static String sha1(byte[] data) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static ObjectNode user() {
    return M.createObjectNode().put("type", "user").put("id", "11").put("name", "Stand-in User").put("login", "user@example.com");
  }

  private ObjectNode json(Item it) {
    ObjectNode o = M.createObjectNode().put("type", it.folder ? "folder" : "file").put("id", it.id).put("etag", String.valueOf(it.etag))
        .put("name", it.name).put("description", it.description).put("size", size(it)).put("created_at", it.createdAt)
        .put("modified_at", it.modifiedAt).put("content_created_at", it.contentCreatedAt).put("content_modified_at", it.contentModifiedAt)
        .put("item_status", it.trashedAt == null ? "active" : "trashed").put("trashed_at", it.trashedAt).putNull("purged_at").putNull("expires_at");
    o.set("created_by", user());
    o.set("modified_by", user());
    o.set("owned_by", user());
    o.set("parent", it.parentId == null ? null : M.createObjectNode().put("type", "folder").put("id", it.parentId));
    o.set("shared_link", it.sharedLink);
    o.set("tags", it.tags);
    if (it.folder) {
      o.put("sync_state", it.syncState);
    } else {
      o.put("sha1", sha1(it.current().data));
      o.set("file_version", M.createObjectNode().put("type", "file_version").put("id", it.current().id).put("sha1", sha1(it.current().data)));
      o.set("lock", it.lock);
    }
    return o;
  }

  private ObjectNode me() {
    long used = 0;
    for (Item i : items.values()) {
      for (Version v : i.versions) used += v.data.length;
    }
    ObjectNode o = user().put("created_at", items.get("0").createdAt).put("modified_at", items.get("0").createdAt).put("role", "admin")
        .put("status", "active").put("space_amount", 10737418240L).put("space_used", used).put("max_upload_size", 5368709120L)
        .put("phone", "").put("address", "").putNull("enterprise");
    o.set("my_tags", M.createArrayNode());
    return o;
  }

  private ObjectNode createFolder(JsonNode b) {
    Item parent = folder(b.path("parent"));
    checkName(parent, b.path("name").asText(), null);
    return json(new Item(true, b.path("name").asText(), parent.id));
  }

  private ObjectNode update(Item it, JsonNode b, String ifMatch) {
    if (ifMatch != null && !ifMatch.equals(String.valueOf(it.etag))) throw new Fail(412, "precondition_failed", "The resource has been modified.");
    Item parent = b.has("parent") ? folder(b.get("parent")) : it.parentId == null ? null : items.get(it.parentId);
    String name = b.path("name").asText(it.name);
    if (parent != null) checkName(parent, name, it);
    for (Item p = parent; p != null; p = p.parentId == null ? null : items.get(p.parentId)) {
      if (p == it) throw new Fail(400, "bad_request", "A folder cannot move into itself.");
    }
    it.name = name;
    if (parent != null) it.parentId = parent.id;
    if (b.has("description")) it.description = b.get("description").asText();
    if (b.has("tags")) it.tags = b.get("tags");
    if (b.has("sync_state")) it.syncState = b.get("sync_state").asText();
    if (b.has("lock")) it.lock = b.get("lock").isNull() ? null : ((ObjectNode) b.get("lock")).put("id", "lock-" + it.id).put("created_at", now());
    if (b.has("shared_link")) it.sharedLink = sharedLink(it, b.get("shared_link"));
    it.touch();
    return json(it);
  }

  private ObjectNode sharedLink(Item it, JsonNode req) {
    if (req.isNull()) return null;
    String access = req.path("access").asText("open");
    String token = it.sharedLink != null ? it.sharedLink.get("url").asText().replaceAll(".*/", "") : UUID.randomUUID().toString().replace("-", "");
    ObjectNode link = M.createObjectNode().put("url", "https://app.box.com/s/" + token).put("access", access).put("effective_access", access)
        .put("is_password_enabled", req.hasNonNull("password")).put("unshared_at", req.path("unshared_at").asText(null))
        .put("download_count", 0).put("preview_count", 0);
    if (!it.folder) link.put("download_url", "https://app.box.com/shared/static/" + token);
    link.set("permissions", M.createObjectNode().put("can_preview", true).put("can_download", req.path("permissions").path("can_download").asBoolean(true)));
    return link;
  }

  private Object delete(Item it, String ifMatch, boolean recursive) {
    if (ifMatch != null && !ifMatch.equals(String.valueOf(it.etag))) throw new Fail(412, "precondition_failed", "The resource has been modified.");
    if (it.parentId == null) throw new Fail(403, "access_denied_insufficient_permissions", "The root folder cannot be deleted.");
    if (it.folder && !recursive && children(it).stream().anyMatch(c -> c.trashedAt == null)) throw new Fail(400, "folder_not_empty", "The folder is not empty.");
    it.trashedAt = now();
    it.touch();
    return null;
  }

  private void purge(Item it) {
    if (it.folder) {
      for (Item c : children(it)) purge(c);
    }
    items.remove(it.id);
  }

  private ObjectNode restore(Item it, JsonNode b) {
    if (it.trashedAt == null) throw new Fail(405, "method_not_allowed", "The item is not in the trash.");
    Item parent = b.has("parent") ? folder(b.get("parent")) : items.get(it.parentId);
    if (parent == null || trashed(parent)) throw new Fail(405, "parent_folder_not_found", "The item's folder is gone; name another.");
    String name = b.path("name").asText(it.name);
    checkName(parent, name, it);
    it.parentId = parent.id;
    it.name = name;
    it.trashedAt = null;
    it.touch();
    return json(it);
  }

  private ObjectNode copy(Item it, JsonNode b) {
    Item parent = folder(b.path("parent"));
    String name = b.path("name").asText(it.name);
    checkName(parent, name, null);
    return json(copyInto(it, parent, name, b.path("version").asText(null)));
  }

  private Item copyInto(Item it, Item parent, String name, String version) {
    Item c = new Item(it.folder, name, parent.id);
    c.description = it.description;
    c.tags = it.tags.deepCopy();
    if (it.folder) {
      for (Item child : children(it)) {
        if (child.trashedAt == null) copyInto(child, c, child.name, null);
      }
    } else {
      Version v = it.current();
      for (Version old : it.versions) {
        if (old.id.equals(version)) v = old;
      }
      c.versions.add(new Version(String.valueOf(nextId++), v.data));
    }
    return c;
  }

  private ObjectNode page(List<Item> list, Map<String, String> q, boolean marker) {
    int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
    int from = Integer.parseInt(q.getOrDefault(marker ? "marker" : "offset", "0"));
    ArrayNode entries = M.createArrayNode();
    for (int i = from; i < Math.min(list.size(), from + limit); i++) entries.add(json(list.get(i)));
    ObjectNode o = M.createObjectNode().put("limit", limit);
    o.set("entries", entries);
    if (marker) {
      o.put("next_marker", from + limit < list.size() ? String.valueOf(from + limit) : null);
    } else {
      o.put("offset", from).put("total_count", list.size());
    }
    return o;
  }

  private ObjectNode listFolder(Item f, Map<String, String> q) {
    List<Item> list = new ArrayList<>();
    for (Item c : children(f)) {
      if (c.trashedAt == null) list.add(c);
    }
    return page(list, q, "true".equals(q.get("usemarker")));
  }

  private ObjectNode trashItems(Map<String, String> q) {
    List<Item> list = new ArrayList<>();
    for (Item i : items.values()) {
      if (i.trashedAt != null && !trashed(items.get(i.parentId))) list.add(i);
    }
    return page(list, q, false);
  }

  private ObjectNode search(Map<String, String> q) {
    String query = q.getOrDefault("query", "").toLowerCase();
    List<String> ancestors = Arrays.asList(q.getOrDefault("ancestor_folder_ids", "").split(","));
    List<Item> list = new ArrayList<>();
    for (Item i : items.values()) {
      if (i.parentId == null || trashed(i) || !i.name.toLowerCase().contains(query)) continue;
      boolean under = ancestors.get(0).isEmpty();
      for (Item p = items.get(i.parentId); p != null && !under; p = p.parentId == null ? null : items.get(p.parentId)) under = ancestors.contains(p.id);
      if (under) list.add(i);
    }
    return page(list, q, false);
  }

  private ObjectNode versions(Item it, Map<String, String> q) {
    ArrayNode all = M.createArrayNode();
    for (int i = it.versions.size() - 2; i >= 0; i--) {
      Version v = it.versions.get(i);
      all.add(M.createObjectNode().put("type", "file_version").put("id", v.id).put("sha1", sha1(v.data)).put("name", it.name)
          .put("size", v.data.length).put("created_at", v.createdAt).put("modified_at", v.createdAt));
    }
    int limit = Integer.parseInt(q.getOrDefault("limit", "1000"));
    int from = Integer.parseInt(q.getOrDefault("offset", "0"));
    ArrayNode entries = M.createArrayNode();
    for (int i = from; i < Math.min(all.size(), from + limit); i++) entries.add(all.get(i));
    ObjectNode o = M.createObjectNode().put("total_count", all.size()).put("limit", limit).put("offset", from);
    o.set("entries", entries);
    return o;
  }

  private ObjectNode promote(Item it, JsonNode b) {
    for (Version v : it.versions) {
      if (v.id.equals(b.path("id").asText())) {
        it.versions.add(new Version(String.valueOf(nextId++), v.data));
        it.touch();
        return M.createObjectNode().put("type", "file_version").put("id", it.current().id).put("sha1", sha1(v.data));
      }
    }
    throw new Fail(404, "not_found", "No such version.");
  }

  private byte[] content(HttpExchange ex, Item it, Map<String, String> q) {
    byte[] data = it.current().data;
    for (Version v : it.versions) {
      if (v.id.equals(q.get("version"))) data = v.data;
    }
    String range = ex.getRequestHeaders().getFirst("Range");
    if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
      int from = Integer.parseInt(range.substring(6, range.length() - 1));
      ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
      data = Arrays.copyOfRange(data, Math.min(from, data.length), data.length);
    }
    return data;
  }

  // ---- uploads ----

  private ObjectNode stored(Item target, Item folder, String name, byte[] data, JsonNode attributes, String ifMatch) {
    if (target == null) {
      checkName(folder, name, null);
      target = new Item(false, name, folder.id);
    } else {
      if (ifMatch != null && !ifMatch.equals(String.valueOf(target.etag))) throw new Fail(412, "precondition_failed", "The file has been modified.");
      if (name != null && !name.isEmpty()) target.name = name;
      target.touch();
    }
    target.versions.add(new Version(String.valueOf(nextId++), data));
    target.contentCreatedAt = attributes.path("content_created_at").asText(target.contentCreatedAt);
    target.contentModifiedAt = attributes.path("content_modified_at").asText(now());
    ObjectNode o = M.createObjectNode().put("total_count", 1);
    o.set("entries", M.createArrayNode().add(json(target)));
    return o;
  }

  private ObjectNode uploadFile(Item target, HttpExchange ex, byte[] body) throws IOException {
    Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
    if (!b.find()) throw new Fail(400, "bad_request", "A multipart body is needed.");
    JsonNode attributes = M.createObjectNode();
    byte[] data = null;
    String text = new String(body, StandardCharsets.ISO_8859_1);
    for (String part : text.split("--" + Pattern.quote(b.group(1)))) {
      int split = part.indexOf("\r\n\r\n");
      if (split < 0) continue;
      String headers = part.substring(0, split);
      byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
      if (headers.contains("name=\"attributes\"")) attributes = M.readTree(content);
      if (headers.contains("name=\"file\"")) data = content;
    }
    if (data == null) throw new Fail(400, "bad_request", "The file part is missing.");
    String md5 = ex.getRequestHeaders().getFirst("Content-MD5");
    if (md5 != null && !md5.equalsIgnoreCase(sha1(data))) throw new Fail(400, "sha1_mismatch", "The Content-MD5 (SHA-1) does not match the file.");
    Item folder = target == null ? folder(attributes.path("parent")) : null;
    return stored(target, folder, attributes.path("name").asText(null), data, attributes, ex.getRequestHeaders().getFirst("If-Match"));
  }

  private ObjectNode newSession(Item target, JsonNode b, String upload) {
    Session s = new Session();
    s.id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    s.size = b.path("file_size").asLong();
    s.fileName = b.path("file_name").asText(target == null ? null : target.name);
    if (target == null) {
      s.folderId = folder(M.createObjectNode().put("id", b.path("folder_id").asText())).id;
      checkName(items.get(s.folderId), s.fileName, null);
    } else {
      s.fileId = target.id;
    }
    sessions.put(s.id, s);
    return sessionJson(s, upload);
  }

  private ObjectNode sessionJson(Session s, String upload) {
    ObjectNode o = M.createObjectNode().put("type", "upload_session").put("id", s.id).put("part_size", PART_SIZE)
        .put("total_parts", (s.size + PART_SIZE - 1) / PART_SIZE).put("num_parts_processed", s.parts.size())
        .put("session_expires_at", OffsetDateTime.now(ZoneOffset.UTC).plusDays(7).truncatedTo(ChronoUnit.SECONDS).toString());
    String url = upload + s.id;
    o.set("session_endpoints", M.createObjectNode().put("upload_part", url).put("commit", url + "/commit")
        .put("list_parts", url + "/parts").put("status", url).put("abort", url));
    return o;
  }

  private Object session(HttpExchange ex, String verb, Session s, String sub, Map<String, String> q, byte[] body, String upload) throws IOException {
    if (s == null) throw new Fail(404, "not_found", "No such upload session.");
    String digest = ex.getRequestHeaders().getFirst("Digest");
    switch (verb + " " + (sub == null ? "" : sub)) {
      case "GET ":
        return sessionJson(s, upload);
      case "DELETE ":
        sessions.remove(s.id);
        return null;
      case "PUT ": {
        Matcher r = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        if (!r.matches() || Long.parseLong(r.group(3)) != s.size) throw new Fail(416, "range_not_satisfiable", "Bad Content-Range.");
        long from = Long.parseLong(r.group(1));
        long expected = Math.min(PART_SIZE, s.size - from);
        if (from % PART_SIZE != 0 || body.length != expected || Long.parseLong(r.group(2)) != from + expected - 1)
          throw new Fail(416, "range_not_satisfiable", "A part must cover part_size bytes at a multiple of part_size.");
        checkDigest(digest, body);
        ObjectNode part = M.createObjectNode().put("part_id", sha1(body).substring(0, 8).toUpperCase()).put("offset", from)
            .put("size", body.length).put("sha1", sha1(body));
        s.parts.put(from, part);
        s.data.put(from, body);
        return M.createObjectNode().set("part", part);
      }
      case "GET /parts": {
        int limit = Integer.parseInt(q.getOrDefault("limit", "1000"));
        int from = Integer.parseInt(q.getOrDefault("offset", "0"));
        List<ObjectNode> all = new ArrayList<>(s.parts.values());
        ObjectNode o = M.createObjectNode().put("total_count", all.size()).put("limit", limit).put("offset", from);
        o.set("entries", M.valueToTree(all.subList(Math.min(from, all.size()), Math.min(all.size(), from + limit))));
        return o;
      }
      case "POST /commit": {
        if (!String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json"))
          throw new Fail(415, "unsupported_media_type", "The commit body must be sent as application/json.");
        JsonNode b = json(body);
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (JsonNode p : b.path("parts")) {
          ObjectNode have = s.parts.get(p.path("offset").asLong());
          if (have == null || !have.path("part_id").equals(p.path("part_id")) || have.path("size").asLong() != p.path("size").asLong()
              || p.path("offset").asLong() != whole.size()) throw new Fail(400, "bad_request", "The parts do not match the uploaded parts.");
          whole.write(s.data.get(p.path("offset").asLong()));
        }
        if (whole.size() != s.size) throw new Fail(400, "bad_request", "The parts do not cover the file.");
        checkDigest(digest, whole.toByteArray());
        Item target = s.fileId == null ? null : items.get(s.fileId);
        ObjectNode done = stored(target, target == null ? items.get(s.folderId) : null, s.fileName, whole.toByteArray(), b.path("attributes"),
            ex.getRequestHeaders().getFirst("If-Match"));
        sessions.remove(s.id);
        return done;
      }
      default:
        throw new Fail(405, "method_not_allowed", verb + " is not answered here.");
    }
  }

  private static void checkDigest(String digest, byte[] data) {
    try {
      String want = "sha=" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
      if (!want.equals(digest)) throw new Fail(412, "sha1_mismatch", "The Digest header does not match the data.");
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  // ---- metadata ----

  private Object metadata(Item it, String verb, String key, byte[] body) throws IOException {
    ObjectNode inst = it.metadata.get(key);
    String[] st = key.split("/");
    switch (verb) {
      case "GET":
        break;
      case "POST": {
        if (inst != null) throw new Fail(409, "tuple_already_exists", "The instance already exists.");
        inst = (ObjectNode) json(body);
        inst.put("$parent", (it.folder ? "folder_" : "file_") + it.id).put("$scope", st[0]).put("$template", st[1])
            .put("$id", UUID.randomUUID().toString()).put("$type", st[1] + "-" + st[0]).put("$version", 0).put("$canEdit", true);
        it.metadata.put(key, inst);
        return inst;
      }
      case "PUT":
        if (inst == null) break;
        ObjectNode copy = inst.deepCopy();
        for (JsonNode op : json(body)) patch(copy, op);
        copy.put("$version", copy.path("$version").asInt() + 1);
        it.metadata.put(key, copy);
        return copy;
      case "DELETE":
        if (inst == null) break;
        it.metadata.remove(key);
        return null;
      default:
        throw new Fail(405, "method_not_allowed", verb + " is not answered here.");
    }
    if (inst == null) throw new Fail(404, "instance_not_found", "No metadata instance " + key + ".");
    return inst;
  }

  /** One JSON Patch (RFC 6902) operation on the top members of the instance. */
  private static void patch(ObjectNode inst, JsonNode op) {
    String name = member(op.path("path").asText());
    JsonNode old = inst.get(name);
    switch (op.path("op").asText()) {
      case "add":
        inst.set(name, op.get("value"));
        return;
      case "replace":
        if (old == null) throw new Fail(400, "bad_request", "Nothing to replace at " + name + ".");
        inst.set(name, op.get("value"));
        return;
      case "remove":
        if (inst.remove(name) == null) throw new Fail(400, "bad_request", "Nothing to remove at " + name + ".");
        return;
      case "test":
        if (old == null || !old.equals(op.get("value"))) throw new Fail(400, "bad_request", "The test of " + name + " failed.");
        return;
      case "copy":
      case "move":
        JsonNode from = op.path("op").asText().equals("move") ? inst.remove(member(op.path("from").asText())) : inst.get(member(op.path("from").asText()));
        if (from == null) throw new Fail(400, "bad_request", "Nothing at " + op.path("from").asText() + ".");
        inst.set(name, from);
        return;
      default:
        throw new Fail(400, "bad_request", "Unknown operation " + op.path("op").asText() + ".");
    }
  }

  private static String member(String pointer) {
    return pointer.substring(1).replace("~1", "/").replace("~0", "~");
  }

  // ---- request helpers ----

  private static JsonNode json(byte[] body) throws IOException {
    return body.length == 0 ? M.createObjectNode() : M.readTree(body);
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw == null) return q;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return q;
  }
}
