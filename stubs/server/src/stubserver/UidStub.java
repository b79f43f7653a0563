/*
 * Stand-in for the account server's anonymous uid service (/accountif/account/gid.do, called by
 * PaperSubscribeManager): each call hands out a new uid, never given before in this run.
 */
package stubserver;

import java.util.concurrent.atomic.AtomicLong;

public class UidStub {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() % 1000000 * 1000);

    static {
        StubServer.route("/accountif/account/gid.do",
                req -> req.xml("<response result=\"0\" user_id=\"U" + NEXT.incrementAndGet() + "\"/>"));
    }
}
