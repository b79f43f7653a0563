/*
 * Stand-in for the update server: /update/mncp/sds/ver_inp.do answers the current release
 * (data/update/releases.tsv; the newest listed unless a test picks another with current())
 * as a <response><item title href updateType info/></response>, its title built from the
 * client's own clientVer with the release's version put in; /update/apk/<file> serves the
 * release's file from data/update.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class UpdateStub {
    private static String current;

    static {
        StubServer.route("/update/mncp/sds/ver_inp.do", UpdateStub::verInp);
        for (String[] r : releases()) {
            final File file = new File(dir(), r[2]);
            StubServer.route("/update/apk/" + r[2], req -> req.reply(200,
                    "application/vnd.android.package-archive", Files.readAllBytes(file.toPath())));
        }
    }

    /** Makes the listed release with this version the current one (null: the newest listed). */
    public static synchronized void current(String version) {
        current = version;
    }

    static synchronized void verInp(StubServer.Request req) throws IOException {
        String[] release = null;
        for (String[] r : releases()) {
            if (current == null ? release == null || newer(r[0], release[0]) : r[0].equals(current)) {
                release = r;
            }
        }
        if (release == null) {
            req.xml("<response result=\"0\"/>");
            return;
        }
        // clientVer: <scode>_android.<channel>_<screen>_v<version>_<stage>
        String clientVer = req.param("clientVer");
        String[] parts = clientVer == null ? new String[0] : clientVer.split("_");
        String title = parts.length == 5
                ? parts[0] + "_" + parts[1] + "_" + parts[2] + "_v" + release[0] + "_" + parts[4]
                : "docool.standard_android.200_480.800_v" + release[0] + "_beta";
        req.xml("<response result=\"0\"><item title=\"" + StubServer.esc(title)
                + "\" href=\"http://update.example/update/apk/" + release[2]
                + "\" updateType=\"" + release[1] + "\" info=\"" + StubServer.esc(release[3]) + "\"/></response>");
    }

    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i]));
            if (c != 0) {
                return c > 0;
            }
        }
        return x.length > y.length;
    }

    private static File dir() {
        return new File(StubServer.dataDir(), "update");
    }

    /** version, updateType, file, info */
    private static List<String[]> releases() {
        List<String[]> list = new ArrayList<String[]>();
        try {
            for (String line : Files.readAllLines(new File(dir(), "releases.tsv").toPath(), StandardCharsets.UTF_8)) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    list.add(line.split("\t", 4));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return list;
    }
}
