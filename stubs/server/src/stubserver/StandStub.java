/*
 * Stand-in for the paper stand server (stand tab): the tabs (na.do), the recommended list, the
 * asking uid's subscribed list, the categories and each category's list (cl.do), the product
 * detail pages (p.do), cover images (img.do) and subscribe / unsubscribe (sub.do, unsub.do).
 * Products come from data/products.tsv (Catalog); each uid's subscriptions are kept in memory.
 * Billing is a stand-in: a priced product is refused as unpaid unless a test marked the uid paid.
 */
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class StandStub {
    static final String BASE = "http://paper-server.example/ossnaif/naif/";

    private static final Map<String, Set<String>> SUBSCRIPTIONS = new HashMap<String, Set<String>>();
    private static final Set<String> PAID = new HashSet<String>();

    static {
        StubServer.route("/ossnaif/naif/na.do", StandStub::home);
        StubServer.route("/ossnaif/naif/cl.do", req -> req.xml(page(list(11, req.param("cid"), inCategory(req.param("cid"))))));
        StubServer.route("/ossnaif/naif/p.do", StandStub::product);
        StubServer.route("/ossnaif/naif/img.do", StandStub::image);
        StubServer.route("/ossnaif/orderif/sub.do", req -> req.xml(response(sub(uid(req), req.param("pid")))));
        StubServer.route("/ossnaif/orderif/unsub.do", req -> req.xml(response(unsub(uid(req), req.param("pid")))));
    }

    /** The products the uid subscribes to (a copy); DownloadStub lists their issues. */
    public static synchronized Set<String> subscribed(String uid) {
        Set<String> set = SUBSCRIPTIONS.get(uid);
        return set == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(set);
    }

    /** Billing stand-in: only a test calls this, to have the operator bill the uid. */
    public static synchronized void markPaid(String uid) {
        PAID.add(uid);
    }

    static synchronized int sub(String uid, String pid) {
        Catalog.Product p = pid == null ? null : Catalog.product(pid);
        if (uid == null || p == null) {
            return -111;
        }
        Set<String> set = SUBSCRIPTIONS.computeIfAbsent(uid, k -> new LinkedHashSet<String>());
        if (set.contains(pid)) {
            return 111;
        }
        if (p.price > 0 && !PAID.contains(uid)) {
            return -111;
        }
        set.add(pid);
        return 110;
    }

    static synchronized int unsub(String uid, String pid) {
        if (uid == null || pid == null || Catalog.product(pid) == null) {
            return -101;
        }
        Set<String> set = SUBSCRIPTIONS.get(uid);
        return set != null && set.remove(pid) ? 100 : 102;
    }

    /** The app names the user by the User_Id header, or by did in the query. */
    static String uid(StubServer.Request req) {
        String uid = req.header("User_Id");
        if (uid == null || uid.isEmpty()) {
            uid = req.param("did");
        }
        return uid == null || uid.isEmpty() ? null : uid;
    }

    static void home(StubServer.Request req) throws IOException {
        String tab = req.param("tab");
        if ("rec".equals(tab)) {
            req.xml(page(list(22, "推荐", Catalog.products())));
        } else if ("sub".equals(tab)) {
            List<Catalog.Product> mine = new ArrayList<Catalog.Product>();
            for (String pid : subscribed(uid(req))) {
                mine.add(Catalog.product(pid));
            }
            req.xml(page(list(22, "已订阅", mine)));
        } else if ("more".equals(tab)) {
            req.xml(page(categories()));
        } else {
            String[][] tabs = {{"rec", "推荐"}, {"more", "更多"}, {"sub", "已订阅"}};
            StringBuilder sb = new StringBuilder("<block type=\"1\" num=\"3\">");
            for (String[] t : tabs) {
                sb.append("<item href=\"").append(BASE).append("na.do?tab=").append(t[0]).append("\"><text value=\"")
                        .append(t[1]).append("\"/></item>");
            }
            // the tabs' lastmodify stands for the recommended and category lists the app caches
            String tabsXml = sb.append("</block>").toString();
            req.xml(page(tabsXml, tabsXml + list(22, "推荐", Catalog.products()) + categories()));
        }
    }

    static List<Catalog.Product> inCategory(String category) {
        List<Catalog.Product> list = new ArrayList<Catalog.Product>();
        for (Catalog.Product p : Catalog.products()) {
            if (p.category.equals(category)) {
                list.add(p);
            }
        }
        return list;
    }

    /** A list block: items with id, title, href (the detail page), type, then an img and a text child. */
    static String list(int type, String title, List<Catalog.Product> products) {
        StringBuilder sb = new StringBuilder();
        sb.append("<block type=\"").append(type).append("\" title=\"").append(StubServer.esc(title))
                .append("\" num=\"").append(products.size()).append("\">");
        for (Catalog.Product p : products) {
            sb.append("<item id=\"").append(p.id).append("\" type=\"").append(p.type).append("\" title=\"")
                    .append(StubServer.esc(p.name)).append("\" href=\"").append(BASE).append("p.do?pid=").append(p.id)
                    .append("\"><img src=\"").append(BASE).append("img.do?pid=").append(p.id)
                    .append("\"/><text value=\"").append(StubServer.esc(p.name)).append("\"/></item>");
        }
        return sb.append("</block>").toString();
    }

    static String categories() {
        Map<String, Integer> counts = new java.util.LinkedHashMap<String, Integer>();
        for (Catalog.Product p : Catalog.products()) {
            counts.merge(p.category, 1, Integer::sum);
        }
        StringBuilder sb = new StringBuilder("<block type=\"10\" num=\"").append(counts.size()).append("\">");
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            String cid = enc(e.getKey());
            sb.append("<item href=\"").append(BASE).append("cl.do?cid=").append(cid).append("\"><text value=\"")
                    .append(StubServer.esc(e.getKey())).append("\" size=\"").append(e.getValue())
                    .append("\"/><img src=\"").append(BASE).append("img.do?cid=").append(cid).append("\"/></item>");
        }
        return sb.append("</block>").toString();
    }

    /**
     * The detail page: a type 6 block of one item (id, type, title, name = category, pubtime of the
     * latest issue, isSubscribe 0 when the uid subscribes), with the cover and the intro; the price
     * in order/class base_price; for a magazine a type 3 block of its issues (id = msgId, href of
     * the .xeb, num = size).
     */
    static void product(StubServer.Request req) throws IOException {
        Catalog.Product p = Catalog.product(String.valueOf(req.param("pid")));
        if (p == null) {
            req.xml("<page result=\"1\" show_info=\"no such product\"></page>");
            return;
        }
        List<PaperStub.Paper> issues = issues(p.id);
        String latest = issues.isEmpty() ? "" : issues.get(issues.size() - 1).date;
        StringBuilder sb = new StringBuilder();
        sb.append("<block type=\"6\" num=\"1\" title=\"").append(StubServer.esc(p.name)).append("\"><item id=\"")
                .append(p.id).append("\" type=\"").append(p.type).append("\" title=\"").append(StubServer.esc(p.name))
                .append("\" name=\"").append(StubServer.esc(p.category)).append("\" pubtime=\"").append(latest)
                .append("\" isSubscribe=\"").append(subscribed(uid(req)).contains(p.id) ? 0 : 1).append("\"><img src=\"")
                .append(BASE).append("img.do?pid=").append(p.id).append("\"/><text value=\"")
                .append(StubServer.esc(p.intro)).append("\"/></item></block>");
        sb.append("<order classNum=\"1\"><class base_price=\"").append(p.price).append("\"/></order>");
        if (p.type == 1) {
            sb.append("<block type=\"3\" num=\"").append(issues.size()).append("\">");
            for (PaperStub.Paper i : issues) {
                sb.append("<item id=\"").append(StubServer.esc(i.msgId)).append("\" title=\"")
                        .append(StubServer.esc(i.title)).append("\" pubtime=\"").append(i.date).append("\" href=\"")
                        .append(StubServer.esc(i.href)).append("\" num=\"").append(i.size).append("\"><img src=\"")
                        .append(BASE).append("img.do?mid=").append(enc(i.msgId)).append("\"/><text value=\"")
                        .append(StubServer.esc(i.title)).append("\"/></item>");
            }
            sb.append("</block>");
        }
        req.xml(page(sb.toString()));
    }

    /** The product's sample issues (PaperStub.papers()). */
    static List<PaperStub.Paper> issues(String pid) {
        List<PaperStub.Paper> list = new ArrayList<PaperStub.Paper>();
        for (PaperStub.Paper paper : PaperStub.papers()) {
            if (pid.equals(paper.productId)) {
                list.add(paper);
            }
        }
        return list;
    }

    /** A cover: a solid PNG whose colour follows the key, so each product shows its own. */
    static void image(StubServer.Request req) throws IOException {
        String key = req.param("pid") != null ? req.param("pid") : req.param("cid") != null ? req.param("cid") : req.param("mid");
        if (key == null) {
            req.reply(404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(((key.hashCode() * 0x9E3779B9) >>> 24) / 255f, 0.6f, 0.8f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        req.reply(200, "image/png", out.toByteArray());
    }

    /** A page whose lastmodify changes whenever its content does. */
    static String page(String content) {
        return page(content, content);
    }

    /** A page whose lastmodify changes whenever what it stands for does. */
    static String page(String content, String standsFor) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><page result=\"0\" lastmodify=\""
                + Integer.toHexString(standsFor.hashCode()) + "\">" + content + "</page>";
    }

    static String response(int code) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response result=\"" + code + "\"/>";
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
