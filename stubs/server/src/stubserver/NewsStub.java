/*
 * Stand-in for the online news server (mobile.news-service.example/sif): the channel list
 * (channels.do), each channel's stories a page at a time (news.do?cid=&pageSize=&pageNum=),
 * the article pages (article.do?id=), the story images (img.do?id=&kind=) and its audio or video
 * (media.do?id=&x_type=, from data/news/story.mp3 and story.3gp). Channels come from
 * data/news/channels.tsv; each channel holds that many numbered stories, newest first, plus the
 * stories a test publishes (publish, until reset), which go on top.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsStub {
    static final String BASE = "http://mobile.news-service.example/sif";

    static class Story {
        int id;
        String cid, title, subtitle, productId;
    }

    /** Stories published while the server runs, by channel, newest first. */
    private static final Map<String, List<Story>> PUBLISHED = new HashMap<String, List<Story>>();
    private static int nextId = 90000;

    static {
        StubServer.route("/sif/channels.do", NewsStub::channels);
        StubServer.route("/sif/news.do", NewsStub::news);
        StubServer.route("/sif/article.do", NewsStub::article);
        StubServer.route("/sif/img.do", NewsStub::image);
        StubServer.route("/sif/media.do", NewsStub::media);
    }

    /** Puts a new story on top of channel cid; returns its id. */
    public static synchronized int publish(String cid, String title) {
        Story s = new Story();
        s.id = nextId++;
        s.cid = cid;
        s.title = title;
        s.subtitle = "Just in: " + title;
        s.productId = channel(cid)[3];
        PUBLISHED.computeIfAbsent(cid, k -> new ArrayList<Story>()).add(0, s);
        return s.id;
    }

    /** Withdraws every published story. */
    public static synchronized void reset() {
        PUBLISHED.clear();
    }

    static List<String[]> channels() {
        List<String[]> list = new ArrayList<String[]>();
        try {
            for (String line : Files.readAllLines(new File(StubServer.dataDir(), "news/channels.tsv").toPath(), StandardCharsets.UTF_8)) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    list.add(line.split("\t"));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    static String[] channel(String cid) {
        for (String[] c : channels()) {
            if (c[0].equals(cid)) {
                return c;
            }
        }
        return null;
    }

    /** The channel's stories, newest first: the published ones, then the numbered ones. */
    static synchronized List<Story> stories(String cid) {
        String[] c = channel(cid);
        List<Story> list = new ArrayList<Story>(PUBLISHED.getOrDefault(cid, new ArrayList<Story>()));
        if (c == null) {
            return list;
        }
        int count = Integer.parseInt(c[2]);
        for (int n = 1; n <= count; n++) {
            Story s = new Story();
            s.id = Integer.parseInt(cid) * 1000 + n;
            s.cid = cid;
            s.title = c[1] + " story " + n;
            s.subtitle = "Story " + n + " of " + count + " in " + c[1];
            s.productId = c[3];
            list.add(s);
        }
        return list;
    }

    static Story story(int id) {
        for (String[] c : channels()) {
            for (Story s : stories(c[0])) {
                if (s.id == id) {
                    return s;
                }
            }
        }
        return null;
    }

    static void channels(StubServer.Request req) throws IOException {
        StringBuilder items = new StringBuilder();
        for (String[] c : channels()) {
            items.append("<item title=\"").append(StubServer.esc(c[1])).append("\" href=\"")
                    .append(BASE).append("/news.do?cid=").append(c[0]).append("\"/>");
        }
        String xml = items.toString();
        req.xml("<page result=\"0\" lastmodify=\"" + Integer.toHexString(xml.hashCode()) + "\"><block type=\"11\" num=\""
                + channels().size() + "\" totalnum=\"" + channels().size() + "\">" + xml + "</block></page>");
    }

    static void news(StubServer.Request req) throws IOException {
        String cid = req.param("cid");
        if (cid == null || channel(cid) == null) {
            req.xml("<page result=\"1\" show_info=\"No such channel\"/>");
            return;
        }
        int size = intParam(req, "pageSize", 20);
        int num = Math.max(1, intParam(req, "pageNum", 1));
        List<Story> all = stories(cid);
        int from = Math.min(all.size(), (num - 1) * size);
        int to = Math.min(all.size(), from + size);
        StringBuilder sb = new StringBuilder();
        sb.append("<page result=\"0\"><block type=\"12\" num=\"").append(to - from).append("\" totalnum=\"")
                .append(all.size()).append("\">");
        for (int i = from; i < to; i++) {
            Story s = all.get(i);
            sb.append("<item id=\"").append(s.id).append("\" title=\"").append(StubServer.esc(s.title))
                    .append("\" subtitle=\"").append(StubServer.esc(s.subtitle))
                    .append("\" href=\"").append(BASE).append("/article.do?id=").append(s.id)
                    .append("\" img=\"").append(BASE).append("/img.do?kind=thumb&amp;id=").append(s.id)
                    .append("\" pubtime=\"").append(String.format("2026-12-%02d 08:00", 1 + i % 28))
                    .append("\" pn=\"").append(StubServer.esc(Catalog.product(s.productId).name)).append("\"");
            if (i == 0) {
                sb.append(" topimg=\"").append(BASE).append("/img.do?kind=top&amp;id=").append(s.id)
                        .append("\" istop=\"1\"");
            }
            sb.append("/>");
        }
        req.xml(sb.append("</block></page>").toString());
    }

    static void article(StubServer.Request req) throws IOException {
        Story s = story(intParam(req, "id", -1));
        if (s == null) {
            req.reply(404, "text/html; charset=UTF-8", "<html><body>No such article</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Catalog.Product paper = Catalog.product(s.productId);
        String media = s.id % 2 == 1
                ? "<a href=\"" + BASE + "/media.do?id=" + s.id + "&amp;x_type=audio-mp3\">Listen to this story</a>"
                : "<a href=\"" + BASE + "/media.do?id=" + s.id + "&amp;x_type=video-3gp\">Watch this story</a>";
        String html = "<html><head><meta charset=\"UTF-8\"><title>" + StubServer.esc(s.title) + "</title></head><body>"
                + "<h1>" + StubServer.esc(s.title) + "</h1><p>" + StubServer.esc(s.subtitle) + "</p>"
                + "<img src=\"" + BASE + "/img.do?kind=thumb&amp;id=" + s.id + "\"/>"
                + "<p>" + media + "</p>"
                + "<p><a href=\"http://news.example/ossnaif/naif/p.do?x_type=na&amp;pid=" + paper.id + "\">Read "
                + StubServer.esc(paper.name) + "</a></p></body></html>";
        req.reply(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static void image(StubServer.Request req) throws IOException {
        if (story(intParam(req, "id", -1)) == null) {
            req.reply(404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = "top".equals(req.param("kind")) ? "top.png" : "thumb.png";
        req.reply(200, "image/png", Files.readAllBytes(new File(StubServer.dataDir(), "news/" + name).toPath()));
    }

    static void media(StubServer.Request req) throws IOException {
        String type = req.param("x_type");
        String mime = "audio-mp3".equals(type) ? "audio/mpeg" : "video-3gp".equals(type) ? "video/3gpp" : null;
        if (story(intParam(req, "id", -1)) == null || mime == null) {
            req.reply(404, "text/plain", "no such media".getBytes(StandardCharsets.UTF_8));
            return;
        }
        req.reply(200, mime, Files.readAllBytes(new File(StubServer.dataDir(), "news/story." + type.substring(6)).toPath()));
    }

    private static int intParam(StubServer.Request req, String name, int dflt) {
        try {
            return Integer.parseInt(req.param(name));
        } catch (RuntimeException e) {
            return dflt;
        }
    }
}
