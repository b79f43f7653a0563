/*
 * Stand-in for the discussion server (msg.* hosts, /sjbmsg/mncp/iapwis/): the topic list
 * (topic.do?fn=all|usr), a topic's comments page by page (GET review.do) and posting a comment
 * (POST review.do), which is kept in memory so that it shows in the list afterwards.
 * Topics and the first comments come from data/topic/topics.tsv and comments.tsv.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TopicStub {

    static final int PAGE_SIZE = 10;
    static final String BASE = "/sjbmsg/mncp/iapwis/";

    /** id -> {opened, title, brief}, in file order. */
    private static final Map<String, String[]> TOPICS = new LinkedHashMap<String, String[]>();
    /** Comments in the order they were made: {topicId, time, uid, mobile, comment}. */
    private static final List<String[]> COMMENTS = new ArrayList<String[]>();

    static {
        for (String[] f : rows("topics.tsv")) {
            TOPICS.put(f[0], new String[] {f[1], f[2], f[3]});
        }
        COMMENTS.addAll(rows("comments.tsv"));
        StubServer.route(BASE + "topic.do", TopicStub::topics);
        StubServer.route(BASE + "review.do", TopicStub::review);
    }

    private static List<String[]> rows(String name) {
        List<String[]> rows = new ArrayList<String[]>();
        try {
            for (String line : Files.readAllLines(new File(StubServer.dataDir(), "topic/" + name).toPath(),
                    StandardCharsets.UTF_8)) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    rows.add(line.split("\t"));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return rows;
    }

    /** The asking user: the did parameter the app adds, else its User_Id header. */
    private static String uid(StubServer.Request req) {
        String uid = req.param("did");
        return uid == null || uid.isEmpty() ? req.header("User_Id") : uid;
    }

    static synchronized void topics(StubServer.Request req) throws IOException {
        boolean mine = "usr".equals(req.param("fn"));
        String uid = uid(req);
        StringBuilder items = new StringBuilder();
        int num = 0;
        for (Map.Entry<String, String[]> t : TOPICS.entrySet()) {
            String latest = t.getValue()[0];
            boolean commented = false;
            for (String[] c : COMMENTS) {
                if (c[0].equals(t.getKey())) {
                    latest = c[1].compareTo(latest) > 0 ? c[1] : latest;
                    commented |= c[2].equals(uid);
                }
            }
            if (mine && !commented) {
                continue;
            }
            num++;
            items.append("<item id=\"").append(t.getKey()).append("\" href=\"http://msg.news-portal.example")
                    .append(BASE).append("review.do?topicId=").append(t.getKey()).append("\">")
                    .append(text(t.getValue()[1])).append(text(t.getValue()[2])).append(text(latest))
                    .append("</item>");
        }
        req.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><page result=\"0\"><block type=\"4\" num=\"" + num
                + "\">" + items + "</block></page>");
    }

    static synchronized void review(StubServer.Request req) throws IOException {
        String id = req.param("topicId");
        String[] topic = id == null ? null : TOPICS.get(id);
        if (topic == null) {
            req.reply(404, "text/plain", "no such topic".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if ("POST".equals(req.method)) {
            String comment = req.param("comment");
            if (comment == null || comment.trim().isEmpty()) {
                req.xml("<response result=\"1\" show_info=\"empty comment\"/>");
                return;
            }
            addComment(id, uid(req), comment);
            req.xml("<response result=\"0\" show_info=\"comment stored\"/>");
            return;
        }
        // newest first; the sequence number is the place in that order, so the last one equals the total
        List<String[]> all = new ArrayList<String[]>();
        for (String[] c : COMMENTS) {
            if (c[0].equals(id)) {
                all.add(0, c);
            }
        }
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(req.param("pageNum")));
        } catch (RuntimeException e) {
            // no or bad pageNum: the first page
        }
        int from = Math.min((page - 1) * PAGE_SIZE, all.size());
        int to = Math.min(from + PAGE_SIZE, all.size());
        StringBuilder items = new StringBuilder();
        for (int i = from; i < to; i++) {
            String[] c = all.get(i);
            items.append("<item>").append(text(c[4])).append(text(c[1])).append(text(c[3]))
                    .append(text(String.valueOf(i + 1))).append("</item>");
        }
        req.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><page result=\"0\"><block type=\"8\" title=\""
                + StubServer.esc(topic[1]) + "\" topicbrief=\"" + StubServer.esc(topic[2]) + "\" num=\""
                + (to - from) + "\" totalnum=\"" + all.size() + "\">" + items + "</block></page>");
    }

    /** Stores a comment by uid on a topic, as a post does. */
    public static synchronized void addComment(String topicId, String uid, String comment) {
        String u = uid == null ? "" : uid;
        String mobile = u.length() > 4 ? u.substring(0, 2) + "****" + u.substring(u.length() - 2) : u;
        COMMENTS.add(new String[] {topicId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), u,
                mobile, comment});
    }

    private static String text(String value) {
        return "<text value=\"" + StubServer.esc(value) + "\"/>";
    }
}
