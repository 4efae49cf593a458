// Stand-in for the picture service (api.imagefeed.example/pictures/, www.photoupload.example/upload/):
// a JDK HttpServer over an in-memory store seeded from stubs/server/data/seed.txt (relative to the
// working directory). Lists, pages, counts and the hot list are computed from the store; the app's
// posts (comments, likes, feedback, uploads) change it. Images are served from the data folder.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class PictureServer {
    static final String API = "http://api.imagefeed.example/pictures/";
    static final File DATA = new File("stubs/server/data");
    static final int PAGE = 20, COMMENT_PAGE = 10;

    static class Cat { int id; String name, nameEn, intro; }
    static class Pic { int id, cat, likes, clicks, width, height; String title, titleEn, author, date, ext; byte[] image, thumb; }
    static class Cmt { int id, pic, likes; boolean top; String user, date, text; }

    final Map<Integer, Cat> cats = new LinkedHashMap<>();
    final TreeMap<Integer, Pic> pics = new TreeMap<>();
    final List<Cmt> comments = new ArrayList<>();
    final List<String[]> apps = new ArrayList<>();
    final List<Map<String, String>> feedback = new ArrayList<>();
    final Map<String, List<Map<String, String>>> posts = new HashMap<>();
    String[] version;
    HttpServer server;
    ExecutorService executor;

    public static PictureServer start(int port) throws IOException {
        PictureServer s = new PictureServer();
        for (String line : Files.readAllLines(new File(DATA, "seed.txt").toPath(), UTF_8)) {
            String[] f = line.split("\t", -1);
            if (f[0].equals("C")) {
                Cat c = new Cat();
                c.id = Integer.parseInt(f[1]); c.name = f[2]; c.nameEn = f[3]; c.intro = f[4];
                s.cats.put(c.id, c);
            } else if (f[0].equals("P")) {
                s.addPicture(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3], f[4], f[5], f[6],
                        Integer.parseInt(f[7]), Integer.parseInt(f[8]), read(f[9]), read("s_" + f[9]));
            } else if (f[0].equals("M")) {
                Cmt c = new Cmt();
                c.id = Integer.parseInt(f[1]); c.pic = Integer.parseInt(f[2]); c.user = f[3]; c.date = f[4];
                c.likes = Integer.parseInt(f[5]); c.top = f[6].equals("1"); c.text = f[7];
                s.comments.add(c);
            } else if (f[0].equals("A")) {
                s.apps.add(Arrays.copyOfRange(f, 1, 5));
            } else if (f[0].equals("V")) {
                s.version = Arrays.copyOfRange(f, 1, 6);
            }
        }
        // Binds where the hosts setting points the app's fixed host name (127.0.0.1 by default).
        s.server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getByName("api.imagefeed.example"), port), 0);
        s.executor = daemonPool();
        s.server.setExecutor(s.executor);
        s.server.createContext("/", ex -> {
            try {
                s.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "application/json", error(500, String.valueOf(e)));
            } finally {
                ex.close();
            }
        });
        s.server.start();
        return s;
    }

    /** Request threads that don't keep the JVM alive. */
    static ExecutorService daemonPool() {
        return Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Adds n new pictures (newest) to the category; returns the id of the last one. */
    public synchronized int addPictures(int categoryId, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            int id = pics.lastKey() + 1;
            addPicture(id, categoryId, "新图 " + id, "New " + id, "Tester", now(), 0, 0, read("red.jpg"), read("s_red.jpg"));
        }
        return pics.lastKey();
    }

    public synchronized int likeCount(int pictureId) {
        return pics.get(pictureId).likes;
    }

    public synchronized int commentLikeCount(int commentId) {
        return comment(String.valueOf(commentId)).likes;
    }

    /** The comment texts of a picture, oldest first. */
    public synchronized List<String> comments(int pictureId) {
        List<String> ret = new ArrayList<>();
        for (Cmt c : commentsOf(pictureId)) ret.add(c.text);
        return ret;
    }

    /** Each stored feedback as the form fields posted (neirong, qq, email, banben). */
    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    /** The form fields of each post to the named script (e.g. "pinglun_save.asp"), oldest first. */
    public synchronized List<Map<String, String>> posts(String name) {
        return new ArrayList<>(posts.getOrDefault(name, Collections.emptyList()));
    }

    /** Takes a category out of the list and its pages (its pictures keep their ids). */
    public synchronized void removeCategory(int categoryId) {
        cats.remove(categoryId);
    }

    public synchronized void setVersion(String banben) {
        version[0] = banben;
    }

    void addPicture(int id, int cat, String title, String titleEn, String author, String date, int likes, int clicks,
            byte[] image, byte[] thumb) throws IOException {
        Pic p = new Pic();
        p.id = id; p.cat = cat; p.title = title; p.titleEn = titleEn; p.author = author; p.date = date;
        p.likes = likes; p.clicks = clicks; p.image = image; p.thumb = thumb;
        p.ext = image[0] == 'G' ? ".gif" : image[0] == (byte) 0x89 ? ".png" : ".jpg";
        java.awt.image.BufferedImage b = ImageIO.read(new ByteArrayInputStream(image));
        if (b != null) {
            p.width = b.getWidth();
            p.height = b.getHeight();
        }
        pics.put(id, p);
    }

    static byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(DATA, name).toPath());
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String dir = path.substring(0, path.lastIndexOf('/') + 1), name = path.substring(dir.length());
        boolean en = name.matches(".*_en\\.(json|asp)");
        if (en) name = name.replace("_en.", ".");
        String json = null;
        if (ex.getRequestMethod().equals("POST")) {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (dir.equals("/upload/") && name.equals("tupiansave_app.asp")) {
                json = upload(ex.getRequestHeaders().getFirst("Content-Type"), body, en);
            } else if (dir.equals("/pictures/")) {
                Map<String, String> f = new HashMap<>();
                for (String kv : new String(body, UTF_8).split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
                }
                json = post(name, f, en);
            }
        } else if (dir.equals("/pictures/img/") || dir.equals("/pictures/thumb/")) {
            Matcher m = Pattern.compile("(\\d+)(\\.\\w+)").matcher(name);
            Pic p = m.matches() ? pics.get(Integer.parseInt(m.group(1))) : null;
            if (p != null && p.ext.equals(m.group(2))) {
                sendImage(ex, name, dir.endsWith("img/") ? p.image : p.thumb);
                return;
            }
        } else if (dir.equals("/pictures/file/") && new File(DATA, name).isFile()) {
            sendImage(ex, name, read(name));
            return;
        } else if (dir.equals("/pictures/")) {
            json = get(name, en);
        }
        if (json == null) send(ex, 404, "application/json", error(404, "Not found: " + path));
        else send(ex, 200, "application/json; charset=utf-8", json);
    }

    String get(String name, boolean en) {
        List<String> items = new ArrayList<>();
        Matcher m;
        if (name.equals("lanmu.json")) {
            for (Cat c : cats.values()) {
                int n = picsOf(c.id).size(), pages = (n + PAGE - 1) / PAGE;
                items.add(obj("leibieid", c.id, "leibie", c.name, "leibie_en", c.nameEn, "jieshao", c.intro,
                        "zongshu", n, "zongyeshu", pages, "zongshu_en", n, "zongyeshu_en", pages));
            }
        } else if (name.equals("zuire.json")) {
            // The most liked 20, sent least liked first: the app reverses the order.
            List<Pic> hot = new ArrayList<>(pics.values());
            hot.sort((a, b) -> a.likes != b.likes ? b.likes - a.likes : b.id - a.id);
            hot = hot.subList(0, Math.min(PAGE, hot.size()));
            Collections.reverse(hot);
            for (Pic p : hot) items.add(picture(p, en));
        } else if ((m = Pattern.compile("pl_(\\d+)_(\\d+)\\.json").matcher(name)).matches()) {
            Pic p = pics.get(Integer.parseInt(m.group(1)));
            if (p == null) return null;
            List<Cmt> all = commentsOf(p.id);
            for (int i = all.size() - 1; i >= 0; i--) {
                Cmt c = all.get(i);
                items.add(obj("plid", c.id, "pinglun", c.text, "louceng", i + 1, "yonghu", c.user, "riqi", c.date,
                        "xihuan", c.likes, "tuijian", c.top ? 1 : 0));
            }
            return obj("id", p.id, "biaoti", p.title, "biaoti_en", p.titleEn, "zongshu", all.size(),
                    "zongyeshu", (all.size() + COMMENT_PAGE - 1) / COMMENT_PAGE,
                    "pinglun", raw(array(slice(items, Integer.parseInt(m.group(2)), COMMENT_PAGE))));
        } else if ((m = Pattern.compile("(\\d+)_(\\d+)\\.json").matcher(name)).matches()) {
            // Page 1 holds the oldest 20; each page is sent oldest first, the app shows it reversed.
            int cat = Integer.parseInt(m.group(1));
            if (!cats.containsKey(cat)) return null;
            for (Pic p : slice(picsOf(cat), Integer.parseInt(m.group(2)), PAGE)) items.add(picture(p, en));
        } else if (name.equals("tuijian_android.json")) {
            for (String[] a : apps) items.add(obj("title", a[0], "url", a[1], "img", API + "file/" + a[2], "content", a[3]));
        } else if (name.equals("banben_android.json")) {
            return obj("banben", version[0], "xiazaidizhi", version[1], "guanggao", version[2], "gengxin", version[3],
                    "gengxin_en", version[4]);
        } else {
            return null;
        }
        return array(items);
    }

    String post(String name, Map<String, String> f, boolean en) {
        posts.computeIfAbsent(name, k -> new ArrayList<>()).add(f);
        String like = "{\"jieguo\":\"chenggong\",\"fankui\":\"ok\"}";
        switch (name) {
        case "pinglun_save.asp": {
            Pic p = picture(f.get("id"));
            if (p == null || empty(f.get("yonghu")) || empty(f.get("neirong")))
                return result(false, en ? "Comment failed" : "评论失败");
            Cmt c = new Cmt();
            c.id = 1;
            for (Cmt o : comments) c.id = Math.max(c.id, o.id + 1);
            c.pic = p.id; c.user = f.get("yonghu"); c.text = f.get("neirong"); c.date = now();
            comments.add(c);
            return result(true, en ? "Comment sent" : "评论成功");
        }
        case "xihuan_nr.asp":
        case "xihuan_nr_qx.asp": {
            Pic p = picture(f.get("id"));
            if (p == null) return result(false, "error");
            p.likes = Math.max(0, p.likes + (name.contains("_qx") ? -1 : 1));
            return like;
        }
        case "xihuan_pl.asp":
        case "xihuan_pl_qx.asp": {
            Cmt c = comment(f.get("id"));
            if (c == null) return result(false, "error");
            c.likes = Math.max(0, c.likes + (name.contains("_qx") ? -1 : 1));
            return like;
        }
        case "guestbook_save_android.asp":
            if (empty(f.get("neirong")) || empty(f.get("qq")) && empty(f.get("email")))
                return result(false, en ? "Content and QQ or e-mail are required" : "请填写内容和QQ或邮箱");
            feedback.add(f);
            return result(true, en ? "Thanks for your feedback" : "感谢您的反馈");
        }
        return null;
    }

    String upload(String type, byte[] body, boolean en) throws IOException {
        Map<String, String> f = new HashMap<>();
        byte[] file = null;
        Matcher b = Pattern.compile("boundary=(\\S+)").matcher(type == null ? "" : type);
        if (b.find()) {
            String s = new String(body, ISO_8859_1), d = "--" + b.group(1);
            int i = s.indexOf(d);
            while (i >= 0 && !s.startsWith("--", i + d.length())) {
                int next = s.indexOf(d, i + d.length());
                if (next < 0) break;
                String part = s.substring(i + d.length() + 2, next - 2);
                int h = part.indexOf("\r\n\r\n");
                Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (h > 0 && n.find()) {
                    byte[] value = part.substring(h + 4).getBytes(ISO_8859_1);
                    if (part.substring(0, h).contains("filename=")) file = value;
                    else f.put(n.group(1), new String(value, UTF_8));
                }
                i = next;
            }
        }
        posts.computeIfAbsent("tupiansave_app.asp", k -> new ArrayList<>()).add(f);
        String cat = f.get("fenlei");
        if (empty(f.get("biaoti")) || empty(f.get("zuozhe")) || cat == null || !cat.matches("\\d+")
                || !cats.containsKey(Integer.parseInt(cat)) || file == null || file.length == 0)
            return result(false, en ? "Upload failed: title, author, type and image are required" : "上传失败：请填写标题、作者、分类并选择图片");
        addPicture(pics.lastKey() + 1, Integer.parseInt(cat), f.get("biaoti"), f.get("biaoti"), f.get("zuozhe"), now(),
                0, 0, file, file);
        return result(true, en ? "Upload succeeded" : "上传成功");
    }

    List<Pic> picsOf(int cat) {
        List<Pic> ret = new ArrayList<>();
        for (Pic p : pics.values()) if (cat == 0 || p.cat == cat) ret.add(p);
        return ret;
    }

    List<Cmt> commentsOf(int pic) {
        List<Cmt> ret = new ArrayList<>();
        for (Cmt c : comments) if (c.pic == pic) ret.add(c);
        return ret;
    }

    Pic picture(String id) {
        return id != null && id.matches("\\d+") ? pics.get(Integer.parseInt(id)) : null;
    }

    Cmt comment(String id) {
        for (Cmt c : comments) if (String.valueOf(c.id).equals(id)) return c;
        return null;
    }

    String picture(Pic p, boolean en) {
        Cmt best = null;
        List<Cmt> cs = commentsOf(p.id);
        for (Cmt c : cs) if (c.likes > 0 && (best == null || c.likes > best.likes)) best = c;
        Cat c = cats.get(p.cat);
        return obj("id", p.id, "biaoti", en ? p.titleEn : p.title, "dianjishu", p.clicks, "riqi", p.date,
                "leibie", en ? c.nameEn : c.name, "zuozhe", p.author, "leibieid", p.cat, "xihuan", p.likes,
                "width", p.width, "height", p.height, "tupiandizhi2", API + "thumb/" + p.id + p.ext,
                "tupiandizhi1", API + "img/" + p.id + p.ext, "pinglun", cs.size(),
                "shenhuifuid", best == null ? "" : String.valueOf(best.id), "shenhuifuzuozhe", best == null ? "" : best.user,
                "shenhuifuneirong", best == null ? "" : best.text);
    }

    static <T> List<T> slice(List<T> list, int page, int size) {
        int from = (page - 1) * size;
        return page < 1 || from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(from + size, list.size()));
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String result(boolean ok, String message) {
        return obj("jieguo", ok ? "chenggong" : "shibai", "fankui", message);
    }

    static String error(int code, String message) {
        return obj("error", message, "error_code", code);
    }

    // Tiny JSON writer: Strings are quoted (non-ASCII as \\u escapes), numbers and raw() values written as they are.
    static Object raw(String json) {
        return new StringBuilder(json);
    }

    static String obj(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) b.append(',');
            b.append(q((String) kv[i])).append(':').append(kv[i + 1] instanceof String ? q((String) kv[i + 1]) : kv[i + 1]);
        }
        return b.append('}').toString();
    }

    static String array(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static void sendImage(HttpExchange ex, String name, byte[] b) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from < b.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
                b = Arrays.copyOfRange(b, from, b.length);
                code = 206;
            }
        }
        String ext = name.substring(name.lastIndexOf('.') + 1);
        send(ex, code, "image/" + (ext.equals("jpg") ? "jpeg" : ext), b);
    }

    static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }
}
