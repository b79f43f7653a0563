/*
 * Stand-in for the paper file server. Each sample paper is a source folder under data/papers/:
 * paper.txt (msgId, productId, title, age in days before today, vType, skinId) and blocks.txt (one
 * block a line, "type file", in file order). A request for /papers/<msgId>.xeb packs the folder into
 * the container that stubs/xeb's XebBlockParser reads: block 1 is the OPF metadata made from
 * paper.txt, then the files of blocks.txt as blocks 2..N; in .html/.xml files each "{file}" becomes
 * that file's block id and the text is written in GBK. GET honours "Range: bytes=s-e" (206).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaperStub {

    /** One sample issue, as the download query lists it. */
    public static class Paper {
        public String msgId, productId, productName, title, date, href, vType, skinId;
        /** The date's midnight in ms, and the packed file's length in bytes. */
        public long time, size;
        File dir;
    }

    private static final Charset GBK = Charset.forName("GBK");
    private static final Pattern REF = Pattern.compile("\\{([^{}\\s\"]+)\\}");

    static {
        for (Paper p : papers()) {
            StubServer.route("/papers/" + p.msgId + ".xeb", PaperStub::serve);
        }
    }

    public static List<Paper> papers() {
        List<Paper> list = new ArrayList<Paper>();
        File[] dirs = new File(StubServer.dataDir(), "papers").listFiles(File::isDirectory);
        Arrays.sort(dirs);
        for (File dir : dirs) {
            try {
                Properties meta = new Properties();
                meta.load(new StringReader(new String(Files.readAllBytes(new File(dir, "paper.txt").toPath()), StandardCharsets.UTF_8)));
                Paper p = new Paper();
                p.dir = dir;
                p.msgId = meta.getProperty("msgId");
                p.productId = meta.getProperty("productId");
                p.productName = Catalog.product(p.productId).name;
                p.title = meta.getProperty("title");
                p.vType = meta.getProperty("vType", "0");
                p.skinId = meta.getProperty("skinId", "0");
                long day = 24L * 3600 * 1000;
                Date date = new Date(System.currentTimeMillis() - Integer.parseInt(meta.getProperty("age", "0")) * day);
                p.date = new SimpleDateFormat("yyyy-MM-dd").format(date);
                p.time = new SimpleDateFormat("yyyy-MM-dd").parse(p.date).getTime();
                p.href = "http://mobile.epaper.example/papers/" + p.msgId + ".xeb";
                p.size = pack(p).length;
                list.add(p);
            } catch (Exception e) {
                throw new RuntimeException("paper " + dir, e);
            }
        }
        return list;
    }

    /** The packed file of a sample paper, or null for an unknown msgId. */
    public static byte[] pack(String msgId) throws IOException {
        for (Paper p : papers()) {
            if (p.msgId.equals(msgId)) {
                return pack(p);
            }
        }
        return null;
    }

    static byte[] pack(Paper p) throws IOException {
        List<String> files = new ArrayList<String>();
        List<Integer> types = new ArrayList<Integer>();
        files.add(null);
        types.add(4);
        for (String line : Files.readAllLines(new File(p.dir, "blocks.txt").toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+");
            types.add(Integer.parseInt(f[0]));
            files.add(f[1]);
        }
        List<byte[]> data = new ArrayList<byte[]>();
        List<Integer> kinds = new ArrayList<Integer>();
        for (String name : files) {
            if (name == null) {
                data.add(opf(p).getBytes(GBK));
                kinds.add(0);
            } else if (name.endsWith(".html") || name.endsWith(".xml")) {
                String text = new String(Files.readAllBytes(new File(p.dir, name).toPath()), StandardCharsets.UTF_8);
                Matcher m = REF.matcher(text);
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    int id = files.indexOf(m.group(1)) + 1;
                    if (id <= 0) {
                        throw new IOException(p.dir.getName() + "/" + name + ": no block " + m.group(1));
                    }
                    m.appendReplacement(sb, String.valueOf(id));
                }
                m.appendTail(sb);
                data.add(sb.toString().getBytes(GBK));
                kinds.add(0);
            } else {
                data.add(Files.readAllBytes(new File(p.dir, name).toPath()));
                kinds.add(1);
            }
        }
        int n = data.size();
        long offset = 16 + 24L * n;
        long total = offset;
        for (byte[] d : data) {
            total += d.length;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeBytes("XEB1");
        out.writeInt(n);
        out.writeLong(total);
        for (int i = 0; i < n; i++) {
            out.writeInt(i + 1);
            out.writeInt(types.get(i));
            out.writeInt(kinds.get(i));
            out.writeLong(offset);
            out.writeInt(data.get(i).length);
            offset += data.get(i).length;
        }
        for (byte[] d : data) {
            out.write(d);
        }
        out.flush();
        return buf.toByteArray();
    }

    private static String opf(Paper p) {
        return "<?xml version=\"1.0\" encoding=\"GBK\"?>\n"
                + "<package xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><metadata>"
                + "<dc:identifier>" + StubServer.esc(p.msgId) + "</dc:identifier>"
                + "<dc:title>" + StubServer.esc(p.title) + "</dc:title>"
                + "<dc:date>" + p.date + "</dc:date></metadata></package>\n";
    }

    static void serve(StubServer.Request r) throws IOException {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        byte[] file = pack(name.substring(0, name.length() - ".xeb".length()));
        String range = r.header("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches()) {
            r.reply(200, "application/octet-stream", file);
            return;
        }
        long start = Long.parseLong(m.group(1));
        long end = m.group(2).isEmpty() ? file.length - 1 : Math.min(Long.parseLong(m.group(2)), file.length - 1);
        if (start >= file.length || end < start) {
            r.exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
            r.reply(416, "text/plain", new byte[0]);
            return;
        }
        r.exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
        r.reply(206, "application/octet-stream", Arrays.copyOfRange(file, (int) start, (int) end + 1));
    }
}
