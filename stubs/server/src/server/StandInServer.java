/*
 * Stand-in for the content, config and user servers the app talks to: a small HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver) that computes every answer from the catalogue file it
 * reads at start. Run from the project root: java stubs/server/src/server/StandInServer.java
 * [port, default 80] [catalogue, default stubs/server/catalogue.json]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StandInServer implements HttpHandler {

    private static final String API = "http://api.example";
    private static final String CLIENT = "http://clientapi.example";
    private static final String VENDOR = "http://clientapi.vendor.example";
    private static final String REGISTER_KEY = "YOUR_ACCESS_TOKEN";
    private static final String AUTH_KEY = "YOUR_AUTH_KEY";

    private final Map<String, Object> version;
    private final List<Map<String, Object>> titles = new ArrayList<>();
    private final Map<String, Map<String, Object>> items = new HashMap<>();
    private final Map<String, Map<String, Object>> albums = new HashMap<>();
    private final List<Object> banners, wall, rows;
    private final Map<String, String> users = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static HttpServer start(int port, Path catalogue) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new StandInServer(catalogue));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        Path catalogue = Paths.get(args.length > 1 ? args[1] : "stubs/server/catalogue.json");
        start(port, catalogue);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ (catalogue " + catalogue + ")");
    }

    StandInServer(Path catalogue) throws IOException {
        Map<String, Object> c = obj(Json.parse(new String(Files.readAllBytes(catalogue), StandardCharsets.UTF_8)));
        version = obj(c.get("version"));
        for (Object o : arr(c.get("titles"))) {
            Map<String, Object> t = obj(o);
            String id = s(t, "id");
            titles.add(t);
            items.put(id, t);
            List<Map<String, Object>> children = new ArrayList<>();
            for (int k = 1; k <= num(t.get("episodes")); k++) {
                children.add(child(t, String.format("%s%03d", id, k), k, s(t, "name") + " 第" + k + "集", null, null));
            }
            if (t.get("months") != null) {
                for (Map.Entry<String, Object> month : obj(t.get("months")).entrySet()) {
                    for (int d = 1; d <= num(month.getValue()); d++) {
                        int k = children.size() + 1;
                        String time = String.format("%s-%02d", month.getKey(), d * 7);
                        children.add(child(t, String.format("%s%02d", id, k), k, s(t, "name") + " " + time + " 第" + k + "期", month.getKey(), time));
                    }
                }
            }
            if (!children.isEmpty()) {
                t.put("children", children);
            }
        }
        for (Object o : arr(c.get("albums"))) {
            albums.put(s(obj(o), "cid"), obj(o));
        }
        banners = arr(c.get("banners"));
        wall = arr(c.get("wall"));
        rows = arr(c.get("rows"));
    }

    private Map<String, Object> child(Map<String, Object> parent, String id, int no, String name, String ym, String time) {
        Map<String, Object> e = map("id", id, "name", name, "no", String.valueOf(no), "parent", parent, "ym", ym, "time", time);
        items.put(id, e);
        return e;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] m;
            if (path.equals("/Child/home")) {
                json(ex, map("banners", banners(), "datas", columnRows()));
            } else if (path.equals("/Child/cartoonWall")) {
                json(ex, map("datas", cartoonWall()));
            } else if ((m = match("/Child/listed/cid/([^/]+)", path)) != null) {
                json(ex, album(m[1]));
            } else if ((m = match("/Phone/vodinfo/id/([^/]+)", path)) != null) {
                json(ex, detail(m[1]));
            } else if ((m = match("/Phone/relatedVod/id/([^/]+)", path)) != null) {
                json(ex, related(m[1]));
            } else if ((m = match("/Phone/columninfo/id/([^/]+)", path)) != null) {
                json(ex, columnInfo(m[1]));
            } else if ((m = match("/Phone/sonlist/id/([^/]+)", path)) != null) {
                json(ex, sonList(m[1]));
            } else if ((m = match("/Phone/(?:listed2|vodfeelist)/cid/(\\d*).*?/sort/(\\w+)/p/(\\d+)/limit/(\\d+)", path)) != null) {
                json(ex, map("datas", listed(m[1], m[2], Integer.parseInt(m[3]), Integer.parseInt(m[4]))));
            } else if ((m = match("/Phone/serializeStatic/id/([^/]*)", path)) != null) {
                json(ex, latestEpisodes(m[1]));
            } else if (path.equals("/Phone/safeKey")) {
                byte[] key = new byte[8];
                random.nextBytes(key);
                send(ex, 200, "text/plain; charset=utf-8", hex(key).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/v1/version") && "POST".equals(ex.getRequestMethod())) {
                json(ex, versionCheck(query(ex, "t"), body(ex)));
            } else if (path.equals("/member/index.php/App/Register/normal") && "POST".equals(ex.getRequestMethod())) {
                String reply = register(body(ex));
                send(ex, 200, "text/plain; charset=utf-8", authEncode(reply, AUTH_KEY).getBytes(StandardCharsets.UTF_8));
            } else if ((m = match("/apk/([^/]+\\.apk)", path)) != null) {
                // Any .apk name gets the same 8192 bytes: the fixed header, the name, then zeros.
                // That is not an installable package, whereas an update server hands out the built
                // package.
                sendRange(ex, "application/vnd.android.package-archive", file("PK\3\4", m[1], 8192));
            } else if ((m = match("/media/(\\w+)\\.mp4.*", path)) != null) {
                if (!items.containsKey(m[1]) || items.get(m[1]).get("children") != null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    // Each video is 4096 bytes: the fixed header string and the id, then zeros. It
                    // has no frames to decode, whereas a video server returns the actual media.
                    sendRange(ex, "video/mp4", file("\0\0\0\030ftypisom\0\0\2\0isommp41", m[1], 4096));
                }
            } else if (path.toLowerCase().matches(".*\\.(png|jpe?g|gif|webp)")) {
                // Every picture path, whatever its extension, gets a 64x64 PNG of one colour taken
                // from the path's hash, sent as image/png. A content server returns the real
                // artwork instead.
                send(ex, 200, "image/png", png(0x808080 | (path.hashCode() & 0x7f7f7f)));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- content ----

    private List<Object> banners() {
        List<Object> list = new ArrayList<>();
        for (Object id : banners) {
            Map<String, Object> t = items.get(id);
            list.add(columnItem(s(t, "name"), API + "/pic/banner/" + id + ".jpg", API + "/Phone/vodinfo/id/" + id, series(t), ""));
        }
        return list;
    }

    private List<Object> columnRows() {
        List<Object> list = new ArrayList<>();
        for (Object cid : rows) {
            list.add(columnItem(s(albums.get(cid), "title"), API + "/pic/column/" + cid + ".jpg",
                    API + "/Child/listed/cid/" + cid, "", API + "/pic/column/" + cid + "_bg.jpg"));
        }
        return list;
    }

    private List<Object> cartoonWall() {
        List<Object> list = new ArrayList<>();
        for (Object cid : wall) {
            list.add(columnItem(s(albums.get(cid), "title"), API + "/pic/wall/" + cid + ".png", API + "/Child/listed/cid/" + cid, "", ""));
        }
        return list;
    }

    private Map<String, Object> album(String cid) {
        Map<String, Object> a = albums.get(cid);
        if (a == null) {
            return null;
        }
        List<Object> datas = new ArrayList<>();
        for (Object id : arr(a.get("ids"))) {
            Map<String, Object> t = items.get(id);
            datas.add(columnItem(s(t, "name"), pic(t), API + "/Phone/vodinfo/id/" + id, series(t), ""));
        }
        return map("title", s(a, "title"), "descs", s(a, "descs"), "icon", API + "/pic/album/" + cid + ".jpg", "datas", datas);
    }

    private Map<String, Object> detail(String id) {
        Map<String, Object> item = items.get(id);
        if (item == null) {
            return null;
        }
        Map<String, Object> base = top(item);
        List<Object> vods = new ArrayList<>();
        List<Object> dramas = new ArrayList<>();
        String playUrl = "";
        if (item.get("children") == null) {
            playUrl = "http://vod.example/media/" + id + ".mp4";
            vods.add(map("playurl", playUrl + "?bitrate=sd", "bitrate", "标清"));
            vods.add(map("playurl", playUrl + "?bitrate=hd", "bitrate", "高清"));
        } else {
            for (Map<String, Object> e : children(item)) {
                dramas.add(map("episode_no", s(e, "no"), "episodeid", s(e, "id")));
            }
        }
        return map("name", s(item, "name"), "type", s(base, "type"), "actor", s(base, "actor"), "desc", s(base, "desc"),
                "pic", pic(item), "intropic", API + "/pic/intro/" + s(base, "id") + ".jpg", "playurl", playUrl,
                "related", CLIENT + "/Phone/relatedVod/id/" + id, "vods", vods, "dramadatas", dramas);
    }

    private List<Object> related(String id) {
        Map<String, Object> base = items.containsKey(id) ? top(items.get(id)) : null;
        if (base == null) {
            return null;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> t : titles) {
            if (t != base && !Collections.disjoint(arr(t.get("cids")), arr(base.get("cids")))) {
                list.add(t);
            }
        }
        return assets(list, "hot", 0, 6);
    }

    private Map<String, Object> columnInfo(String id) {
        Map<String, Object> v = variety(id);
        if (v == null) {
            return null;
        }
        return map("name", s(v, "name"), "typestr", s(v, "typestr"), "desc", s(v, "desc"), "sonlist", VENDOR + "/Phone/sonlist/id/" + s(v, "id"));
    }

    private List<Object> sonList(String id) {
        Map<String, Object> v = variety(id);
        if (v == null) {
            return null;
        }
        Map<String, List<Object>> months = new LinkedHashMap<>();
        for (Map<String, Object> e : children(v)) {
            months.computeIfAbsent(s(e, "ym"), k -> new ArrayList<>()).add(map("id", s(e, "id"), "name", s(e, "name"),
                    "pic", pic(e), "info", VENDOR + "/Phone/vodinfo/id/" + s(e, "id"), "time", s(e, "time"), "ym", s(e, "ym")));
        }
        return new ArrayList<Object>(months.values());
    }

    // A variety by its own id, or the first variety of a category cid.
    private Map<String, Object> variety(String id) {
        for (Map<String, Object> t : titles) {
            if (t.get("months") != null && (s(t, "id").equals(id) || arr(t.get("cids")).contains(id))) {
                return t;
            }
        }
        return null;
    }

    private List<Object> listed(String cid, String sort, int page, int limit) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> t : titles) {
            if (arr(t.get("cids")).contains(cid)) {
                list.add(t);
            }
        }
        return assets(list, "hot".equals(sort) ? "hot" : "updatetime", Math.max(page - 1, 0) * limit, limit);
    }

    private List<Object> latestEpisodes(String ids) {
        List<Object> list = new ArrayList<>();
        for (String id : ids.split(",")) {
            Map<String, Object> item = items.get(id);
            if (item == null) {
                list.add("");
            } else if (top(item).get("children") == null) {
                list.add(id);
            } else {
                List<Map<String, Object>> children = children(top(item));
                list.add(s(children.get(children.size() - 1), "id"));
            }
        }
        return list;
    }

    private List<Object> assets(List<Map<String, Object>> list, final String key, int from, int limit) {
        list.sort(new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return "hot".equals(key) ? Integer.compare(num(b.get(key)), num(a.get(key))) : s(b, key).compareTo(s(a, key));
            }
        });
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : list.subList(Math.min(from, list.size()), Math.min(from + limit, list.size()))) {
            String id = s(t, "id");
            String info = t.get("months") != null ? VENDOR + "/Phone/columninfo/id/" + id : CLIENT + "/Phone/vodinfo/id/" + id;
            List<Map<String, Object>> children = children(t);
            out.add(map("title", s(t, "name"), "desc", s(t, "desc"), "pic", pic(t), "intropic", API + "/pic/intro/" + id + ".jpg",
                    "info", info, "url", CLIENT + "/Phone/vodinfo/id/" + id, "id", id,
                    "column_url", t.get("months") != null ? info : "", "series", series(t),
                    "total_count", children.isEmpty() ? "" : String.valueOf(children.size()), "episode_select", "",
                    "updatetime", s(t, "updatetime")));
        }
        return out;
    }

    private static Map<String, Object> columnItem(String title, String pic, String info, String series, String icon) {
        return map("title", title, "pic", pic, "info", info, "series", series, "icon", icon);
    }

    private static Map<String, Object> top(Map<String, Object> item) {
        return item.get("parent") != null ? obj(item.get("parent")) : item;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> children(Map<String, Object> t) {
        return t.get("children") != null ? (List<Map<String, Object>>) t.get("children") : new ArrayList<Map<String, Object>>();
    }

    private static String series(Map<String, Object> t) {
        int n = children(t).size();
        return n == 0 ? "" : "更新至" + n + (t.get("months") != null ? "期" : "集");
    }

    private static String pic(Map<String, Object> item) {
        return API + "/pic/vod/" + s(item, "id") + ".jpg";
    }

    // ---- config and user ----

    private Map<String, Object> versionCheck(String t, String body) {
        Map<String, Object> req;
        try {
            req = obj(obj(Json.parse(desDecrypt(timeKey(Long.parseLong(t)), body))).get("body"));
        } catch (Exception e) {
            return map("retcode", 1, "data", null);
        }
        Map<String, Object> data = map("versioncode", version.get("versioncode"));
        if (num(version.get("versioncode")) > num(req.get("versioncode"))) {
            data.put("apkurl", "http://config.example/apk/hdnews-" + version.get("versioncode") + ".apk");
            data.put("desc", version.get("desc"));
        }
        String[][] codes = {{"messagecode", "messages"}, {"paramcode", "params"}, {"functioncode", "functions"}, {"columncode", "columns"}};
        for (String[] code : codes) {
            data.put(code[0], version.get(code[0]));
            if (num(version.get(code[0])) != num(req.get(code[0]))) {
                data.put(code[1], version.get(code[1]));
            }
        }
        return map("retcode", 0, "data", data);
    }

    private String register(String body) {
        String name;
        try {
            name = s(obj(obj(obj(Json.parse(desDecrypt(REGISTER_KEY, body))).get("request")).get("body")), "username");
        } catch (Exception e) {
            return Json.write(result("register_normal_error", "请求无法解析", null));
        }
        synchronized (users) {
            if (name.isEmpty() || users.containsKey(name)) {
                return Json.write(result("register_normal_error", name.isEmpty() ? "用户名不能为空" : "用户名已存在", null));
            }
            // Accounts live only in this in-memory map, so they are lost when the process ends,
            // whereas a user server keeps them across restarts. Ids count up from 10001 in order
            // of registration.
            String userId = String.valueOf(10001 + users.size());
            users.put(name, userId);
            return Json.write(result("register_normal_success", "注册成功", map("userinfo", map("user_id", userId, "username", name))));
        }
    }

    private static Map<String, Object> result(String code, String desc, Object body) {
        return map("response", map("header", map("result", map("code", code, "desc", desc)), "body", body));
    }

    // DES/CBC/PKCS5Padding with IV 1..8 over Base64, as com.nornezo.authcode.DES; DESKeySpec keeps
    // the key's first 8 bytes, so the longer register key works too.
    static String desDecrypt(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))),
                new IvParameterSpec(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text.trim())), StandardCharsets.UTF_8);
    }

    // As DES.getTimeKey: first digit, six MD5 hex chars from index t % 10, last digit.
    static String timeKey(long t) {
        String s = String.valueOf(t);
        return s.substring(0, 1) + md5(s).substring((int) (t % 10), (int) (t % 10) + 6) + s.substring(s.length() - 1);
    }

    // The text AuthCodeUtil.authCode(..., "DECODE") reads back: 4 key chars + Base64 of the
    // 128-entry key stream XOR (10-digit expiry + 16 MD5 check chars + text); the text is ASCII.
    static String authEncode(String text, String key) {
        key = md5(key);
        String keyA = md5(key.substring(0, 16));
        String keyC = md5(key.substring(16, 32));
        String keyB = md5(Long.toString(System.currentTimeMillis())).substring(28);
        byte[] cryptKey = (keyA + md5(keyA + keyB)).getBytes(StandardCharsets.UTF_8);
        byte[] data = ((System.currentTimeMillis() / 1000 + 3600) + md5(text + keyC).substring(0, 16) + text).getBytes(StandardCharsets.UTF_8);
        int[] box = new int[128];
        for (int i = 0; i < 128; i++) {
            box[i] = i;
        }
        for (int i = 0, j = 0; i < 128; i++) {
            j = (j + box[i] + (cryptKey[i % cryptKey.length] & 0xff)) % 128;
            int t = box[i];
            box[i] = box[j];
            box[j] = t;
        }
        for (int i = 0, j = 0; i < data.length; i++) {
            int a = (i + 1) % 128;
            j = (j + box[a]) % 128;
            int t = box[a];
            box[a] = box[j];
            box[j] = t;
            data[i] = (byte) (data[i] ^ box[(box[a] + box[j]) % 128]);
        }
        return keyB + Base64.getEncoder().encodeToString(data);
    }

    // MD5 as lowercase hex of the UTF-8 bytes, as com.nornezo.authcode.MD5 gives it.
    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- transport ----

    private static String[] match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) {
            return null;
        }
        String[] groups = new String[m.groupCount() + 1];
        for (int i = 0; i <= m.groupCount(); i++) {
            groups[i] = m.group(i);
        }
        return groups;
    }

    private static String query(HttpExchange ex, String name) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    private static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange ex, Object value) throws IOException {
        if (value == null) {
            send(ex, 404, "application/json; charset=utf-8", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void sendRange(HttpExchange ex, String type, byte[] body) throws IOException {
        int from = 0;
        int to = body.length - 1;
        int code = 200;
        String[] m = match("bytes=(\\d{1,9})-(\\d{0,9})", String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (m != null && Integer.parseInt(m[1]) <= to) {
            from = Integer.parseInt(m[1]);
            to = m[2].isEmpty() ? to : Math.min(to, Integer.parseInt(m[2]));
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(ex, code, type, Arrays.copyOfRange(body, from, Math.max(from, to + 1)));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    // A small file of the given size: a header, the id, then zeros.
    private static byte[] file(String header, String id, int size) {
        byte[] b = new byte[size];
        byte[] head = (header + id).getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(head, 0, b, 0, head.length);
        return b;
    }

    // A 64x64 PNG of one colour.
    static byte[] png(int rgb) throws IOException {
        int w = 64;
        byte[] raw = new byte[w * (1 + w * 3)];
        for (int p = 0; p < raw.length; p++) {
            int x = p % (1 + w * 3);
            raw[p] = x == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((x - 1) % 3)));
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(z);
        deflater.write(raw);
        deflater.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(12 + data.length).putInt(data.length);
        b.put(type.getBytes(StandardCharsets.US_ASCII)).put(data);
        CRC32 crc = new CRC32();
        crc.update(b.array(), 4, 4 + data.length);
        b.putInt((int) crc.getValue());
        out.write(b.array(), 0, b.capacity());
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // ---- tiny JSON ----

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) {
        if (!(o instanceof Map)) {
            throw new IllegalArgumentException("object expected");
        }
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> arr(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
    }

    private static String s(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static int num(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : o == null ? 0 : Integer.parseInt(String.valueOf(o));
    }

    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            if (p.skip() < text.length()) {
                throw new IllegalArgumentException("trailing text at " + p.i);
            }
            return v;
        }

        private int skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return i;
        }

        private boolean take(char c) {
            if (skip() < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!take(c)) {
                throw new IllegalArgumentException("'" + c + "' expected at " + i);
            }
        }

        private Object value() {
            if (take('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (!take('}')) {
                    do {
                        skip();
                        String key = string();
                        expect(':');
                        m.put(key, value());
                    } while (take(','));
                    expect('}');
                }
                return m;
            }
            if (take('[')) {
                List<Object> l = new ArrayList<>();
                if (!take(']')) {
                    do {
                        l.add(value());
                    } while (take(','));
                    expect(']');
                }
                return l;
            }
            if (skip() < s.length() && s.charAt(i) == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (n.isEmpty()) {
                throw new IllegalArgumentException("value expected at " + i);
            }
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    int k = "\"\\/bfnrt".indexOf(c);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if (k >= 0) {
                        c = "\"\\/\b\f\n\r\t".charAt(k);
                    } else {
                        throw new IllegalArgumentException("bad escape at " + i);
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        // Writes ASCII only: other characters as \\u escapes.
        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) v) {
                    b.append(sep);
                    write(b, o);
                    sep = ",";
                }
                b.append(']');
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        b.append('\\').append(c);
                    } else if (c < 0x20 || c > 0x7e) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                b.append('"');
            } else {
                b.append(v);
            }
        }
    }
}
