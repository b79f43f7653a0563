/*
 * Stand-in for the account server's sign-in calls (/accountif/account/*.do; gid.do is UidStub's):
 * SMS code (gvc.do), register (reg.do), log in (login.do), forgotten password (pf.do) and profile
 * or password change (mi.do). Users and codes are kept in memory. gvc.do makes a code and logs
 * it, as the SMS would carry it. Replies are <epaper><result>code</result>...</epaper>.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class AccountStub {
    /** The key the app encodes the mobile number with for gvc.do (RegisterActivity, ModifyPswActivity). */
    static final String MOBILE_KEY = "CHANGEME";
    /** A new code for a number whose last code is unused is refused for this long, as the app counts down. */
    static final long RESEND_MS = 60000;

    static class User {
        String id, mobile, pw, email = "", sex = "", birthday = "", address = "";
    }

    private static final Map<String, User> USERS = new HashMap<String, User>();
    private static final Map<String, String> CODES = new HashMap<String, String>();
    private static final Map<String, Long> SENT = new HashMap<String, Long>();
    private static final Random RANDOM = new Random();
    private static int nextId = 1;

    static {
        StubServer.route("/accountif/account/gvc.do", AccountStub::gvc);
        StubServer.route("/accountif/account/reg.do", AccountStub::reg);
        StubServer.route("/accountif/account/login.do", AccountStub::login);
        StubServer.route("/accountif/account/pf.do", AccountStub::pf);
        StubServer.route("/accountif/account/mi.do", AccountStub::mi);
    }

    /** The last SMS code sent to a number (what the user reads off the SMS), or null. */
    public static synchronized String lastCode(String mobile) {
        return CODES.get(mobile);
    }

    static synchronized void gvc(StubServer.Request r) throws IOException {
        String mobile = decodeMobile(r.param("mbe"));
        if (mobile == null || !mobile.matches("\\d{11}")) {
            reply(r, -1);
            return;
        }
        Long last = SENT.get(mobile);
        long now = System.currentTimeMillis();
        if (last != null && now - last < RESEND_MS) {
            reply(r, 113);
            return;
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        CODES.put(mobile, code);
        SENT.put(mobile, now);
        System.out.println("AccountStub: SMS to " + mobile + ": code " + code);
        reply(r, 0);
    }

    static synchronized void reg(StubServer.Request r) throws IOException {
        String mobile = r.param("mbe");
        String pw = r.param("pw");
        if (mobile == null || pw == null || pw.isEmpty()) {
            reply(r, -1);
        } else if (findByMobile(mobile) != null) {
            reply(r, 111);
        } else if (!takeCode(mobile, r.param("verify"))) {
            reply(r, 112);
        } else {
            User u = new User();
            u.id = "U" + (100000 + nextId++);
            u.mobile = mobile;
            u.pw = pw;
            USERS.put(u.id, u);
            reply(r, 0, "user_id", u.id, "user_mobile", u.mobile);
        }
    }

    static synchronized void login(StubServer.Request r) throws IOException {
        User u = findByMobile(r.param("ln"));
        if (u == null || !u.pw.equals(r.param("pw"))) {
            reply(r, 114);
        } else {
            reply(r, 0, "user_id", u.id, "user_mobile", u.mobile, "email", u.email, "sex", u.sex,
                    "birthday", u.birthday, "address", u.address);
        }
    }

    static synchronized void pf(StubServer.Request r) throws IOException {
        String mobile = r.param("mbe");
        User u = findByMobile(mobile);
        String npw = r.param("npw");
        if (npw == null || npw.isEmpty()) {
            reply(r, -1);
        } else if (u == null) {
            reply(r, 115);
        } else if (!takeCode(mobile, r.param("verify"))) {
            reply(r, 112);
        } else {
            u.pw = npw;
            reply(r, 0);
        }
    }

    /** ut=0 profile (sex, bd, as, email), ut=1 password (opw, npw), for the signed-in user. */
    static synchronized void mi(StubServer.Request r) throws IOException {
        User u = USERS.get(caller(r));
        String ut = r.param("ut");
        if (u == null) {
            reply(r, 116);
        } else if ("0".equals(ut)) {
            u.sex = value(r.param("sex"));
            u.birthday = value(r.param("bd"));
            u.address = value(r.param("as"));
            u.email = value(r.param("email"));
            reply(r, 0);
        } else if ("1".equals(ut)) {
            String npw = r.param("npw");
            if (!u.pw.equals(r.param("opw"))) {
                reply(r, 116);
            } else if (npw == null || npw.isEmpty()) {
                reply(r, -1);
            } else {
                u.pw = npw;
                reply(r, 0);
            }
        } else {
            reply(r, -1);
        }
    }

    /**
     * The signed-in user's id: the app sends its uid (the user_id it got at login) in the User_Id
     * header and as the last did; the first did is the device id.
     */
    private static String caller(StubServer.Request r) {
        String id = r.header("User_Id");
        if (id == null || id.isEmpty()) {
            List<String> dids = r.params.get("did");
            id = dids == null || dids.isEmpty() ? null : dids.get(dids.size() - 1);
        }
        return id;
    }

    private static boolean takeCode(String mobile, String code) {
        String expected = CODES.get(mobile);
        if (expected == null || !expected.equals(code)) {
            return false;
        }
        CODES.remove(mobile);
        SENT.remove(mobile);
        return true;
    }

    private static User findByMobile(String mobile) {
        for (User u : USERS.values()) {
            if (u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }

    /** Reverses Utils.encryptMode: DES/ECB/PKCS5 under MOBILE_KEY, hex text. Null if it isn't that. */
    static String decodeMobile(String mbe) {
        if (mbe == null || mbe.length() % 2 != 0) {
            return null;
        }
        try {
            byte[] data = new byte[mbe.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(mbe.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(MOBILE_KEY.getBytes(StandardCharsets.UTF_8))));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static void reply(StubServer.Request r, int result, String... fields) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><epaper><result>");
        sb.append(result).append("</result><show_info></show_info>");
        for (int i = 0; i + 1 < fields.length; i += 2) {
            sb.append('<').append(fields[i]).append('>').append(StubServer.esc(fields[i + 1]))
                    .append("</").append(fields[i]).append('>');
        }
        r.xml(sb.append("</epaper>").toString());
    }
}
