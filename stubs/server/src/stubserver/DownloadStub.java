/*
 * Stand-in for the download query server and the statistics server.
 * - /req/mncp/npdis/dl_inq.do lists the sample issues (PaperStub.papers()) of the products that the
 *   asking uid subscribes to (StandStub.subscribed), always with <time>, the seconds until the
 *   app's next query. (pt, which the app fills with a type list or a paper name, narrows nothing.) Skipping papers already on the shelf is the app's own work.
 *   A test may have an issue listed with another link (link()).
 * - /dss/mncp/dss/stat_rep.do records each report it gets (reports() gives them to a test).
 * - The paper files stay PaperStub's; their requests pass through here so that the Range each one
 *   asks for is noted (ranges()), and a test may have the next requests of one paper fail (fail()).
 */
package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadStub {

    /** Seconds until the app asks again. */
    static final int QUERY_INTERVAL = 3600;

    private static final List<String> REPORTS = new ArrayList<String>();
    private static final Map<String, List<String>> RANGES = new HashMap<String, List<String>>();
    /** msgId to the faults still to give: an HTTP code, 0 a body cut in half, -1 a cut held until release(). */
    private static final Map<String, List<Integer>> FAULTS = new HashMap<String, List<Integer>>();
    /** msgId to the link the query lists in place of the paper's own. */
    private static final Map<String, String> LINKS = new HashMap<String, String>();
    private static final Object HOLD = new Object();
    private static volatile boolean released;

    static {
        StubServer.route("/req/mncp/npdis/dl_inq.do", DownloadStub::inquire);
        StubServer.route("/dss/mncp/dss/stat_rep.do", DownloadStub::report);
        for (PaperStub.Paper p : PaperStub.papers()) {
            StubServer.route("/papers/" + p.msgId + ".xeb", DownloadStub::file);
        }
    }

    static void inquire(StubServer.Request r) throws IOException {
        Set<String> subscribed = StandStub.subscribed(StandStub.uid(r));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response result=\"0\">");
        sb.append("<time value=\"").append(QUERY_INTERVAL).append("\"/>");
        for (PaperStub.Paper p : PaperStub.papers()) {
            if (!subscribed.contains(p.productId)) {
                continue;
            }
            sb.append("<item msgId=\"").append(StubServer.esc(p.msgId))
                    .append("\" name=\"").append(StubServer.esc(p.title))
                    .append("\" href=\"").append(StubServer.esc(link(p)))
                    .append("\" productId=\"").append(p.productId)
                    .append("\" productName=\"").append(StubServer.esc(p.productName))
                    .append("\" time=\"").append(p.date)
                    .append("\" filesize=\"").append(p.size)
                    .append("\" SkinId=\"").append(p.skinId)
                    .append("\" pt=\"0\" repeat=\"1\" point=\"0\" vType=\"").append(p.vType).append("\"/>");
        }
        r.xml(sb.append("</response>\n").toString());
    }

    private static synchronized String link(PaperStub.Paper p) {
        return LINKS.getOrDefault(p.msgId, p.href);
    }

    static void report(StubServer.Request r) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> e : r.params.entrySet()) {
            if (!Arrays.asList("ver", "did", "pcode", "scode").contains(e.getKey())) {
                sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue().get(0));
            }
        }
        synchronized (DownloadStub.class) {
            REPORTS.add(sb.toString());
        }
        r.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response result=\"0\"/>\n");
    }

    static void file(StubServer.Request r) throws IOException {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        String msgId = name.substring(0, name.length() - ".xeb".length());
        Integer fault = null;
        synchronized (DownloadStub.class) {
            RANGES.computeIfAbsent(msgId, k -> new ArrayList<String>()).add(String.valueOf(r.header("Range")));
            List<Integer> faults = FAULTS.get(msgId);
            if (faults != null && !faults.isEmpty()) {
                fault = faults.remove(0);
            }
        }
        if (fault == null) {
            PaperStub.serve(r);
        } else if (fault > 0) {
            r.reply(fault, "text/plain", ("fault " + fault).getBytes("UTF-8"));
        } else {
            cut(r, PaperStub.pack(msgId), fault < 0);
        }
    }

    /** Answers the Range as PaperStub does, but sends only the first half of the body and ends. */
    private static void cut(StubServer.Request r, byte[] file, boolean hold) throws IOException {
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(r.header("Range")));
        int start = m.matches() ? Integer.parseInt(m.group(1)) : 0;
        int end = m.matches() && !m.group(2).isEmpty() ? Math.min(Integer.parseInt(m.group(2)), file.length - 1) : file.length - 1;
        r.exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        r.exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
        r.exchange.sendResponseHeaders(206, end - start + 1);
        OutputStream out = r.exchange.getResponseBody();
        out.write(file, start, (end - start + 1) / 2);
        out.flush();
        if (hold) {
            synchronized (HOLD) {
                long until = System.currentTimeMillis() + 20000;
                while (!released && System.currentTimeMillis() < until) {
                    try {
                        HOLD.wait(200);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
    }

    /** Test control: the next requests of msgId's file fail, one fault each (see FAULTS). */
    public static synchronized void fail(String msgId, Integer... faults) {
        FAULTS.computeIfAbsent(msgId, k -> new ArrayList<Integer>()).addAll(Arrays.asList(faults));
        released = false;
    }

    /** Test control: the query lists href as msgId's link. */
    public static synchronized void link(String msgId, String href) {
        LINKS.put(msgId, href);
    }

    /** Test control: a held cut ends now. */
    public static void release() {
        synchronized (HOLD) {
            released = true;
            HOLD.notifyAll();
        }
    }

    /** The reports received so far, each as its parameters (the common ver/did/pcode/scode left out). */
    public static synchronized List<String> reports() {
        return new ArrayList<String>(REPORTS);
    }

    /** The Range headers asked for msgId's file so far. */
    public static synchronized List<String> ranges(String msgId) {
        List<String> list = RANGES.get(msgId);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    /** Test control: forget the reports, ranges, faults and links. */
    public static synchronized void reset() {
        REPORTS.clear();
        LINKS.clear();
        RANGES.clear();
        FAULTS.clear();
        release();
    }
}
