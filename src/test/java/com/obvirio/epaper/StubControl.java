/*
 * Lets tests call static methods of stubserver classes that the system class loader holds; down
 * and up stop and start StubServer through call.
 */
package com.obvirio.epaper;

/**
 * Reaches the stand-in server that the test run started (stubs/server, loaded by the system
 * class loader, outside Robolectric's sandbox): takes it down, brings it up, calls its state.
 */
public final class StubControl {
    private StubControl() {
    }

    public static Object call(String className, String method, Object... args) {
        try {
            Class<?> c = ClassLoader.getSystemClassLoader().loadClass("stubserver." + className);
            for (java.lang.reflect.Method m : c.getMethods()) {
                // Matches by name and argument count only, and invokes the first such public
                // method in getMethods order with a null receiver, so the target must be static.
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    return m.invoke(null, args);
                }
            }
            throw new IllegalArgumentException(className + "." + method);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void down() {
        call("StubServer", "stop");
    }

    public static void up() {
        call("StubServer", "start");
    }
}
