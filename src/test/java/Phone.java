import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in MicroEmulator without a window, so its own class loader serves the game's
 * resources as on a phone, and reaches the game's members by reflection: the classes it loads are
 * not the test class path's. Records are kept in files under target/phone-home, so a second start
 * reads what the first wrote.
 */
final class Phone {

    static final File HOME = new File("target/phone-home");

    final MIDlet midlet;
    final DisplayAccess display;
    /** The BattleCanvas of the running MIDlet (Main's engine). */
    final Object game;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        Class<?> main = midlet.getClass();
        while (!main.getName().equals("Main")) {
            main = main.getSuperclass();
        }
        this.game = read(main, midlet, "engine");
    }

    /** Starts the MIDlet class with no records left from an earlier start. */
    static Phone fresh(String midletClass) throws Exception {
        deleteAll(HOME);
        return start(midletClass);
    }

    /** Starts the MIDlet class again over the records the last start left. */
    static Phone start(String midletClass) throws Exception {
        System.setProperty("user.home", HOME.getAbsolutePath());
        Headless.main(new String[] {"--quiet", "--rms", "file", midletClass});
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        phone.await(() -> phone.display.getCurrent() != null);
        return phone;
    }

    /** Starts the game behind the registration and fast-forwards its frames. */
    static Phone game() throws Exception {
        Phone phone = fresh("GameMidlet");
        phone.set("sleepTime", (byte) 2);
        return phone;
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    /** Ends the game's thread and the MIDlet. */
    void stop() throws Exception {
        if (game != null) {
            set("running", false);
        }
        if (!closed()) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    boolean closed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    void press(int keyCode) throws Exception {
        await(() -> !(Boolean) get("inputBusy"));
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        Thread.sleep(30);
    }

    void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    Object get(String name) {
        return get(game, name);
    }

    void set(String name, Object value) {
        set(game, name, value);
    }

    static Object get(Object target, String name) {
        return read(target.getClass(), target, name);
    }

    static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A static field of one of the game's classes. */
    Object statics(String className, String name) {
        try {
            return read(type(className), null, name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The canvas's screen: 0 splash, 1 loading, 2 game, 3 main menu, -1 sound prompt ... */
    byte screen() {
        return (Byte) statics("BattleCanvas", "screen");
    }

    /**
     * Calls a method of the canvas by name and argument count, on MicroEmulator's event thread,
     * where the canvas also paints and takes keys, so the call does not land mid-frame.
     */
    Object call(String name, Object... args) throws Exception {
        Object[] outcome = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(() -> {
            try {
                outcome[0] = invoke(game, name, args);
            } catch (Exception e) {
                outcome[1] = e;
            }
            done.countDown();
        });
        if (!done.await(20, TimeUnit.SECONDS)) {
            fail("event thread stuck");
        }
        if (outcome[1] != null) {
            throw (Exception) outcome[1];
        }
        return outcome[0];
    }

    /**
     * Calls a method of the object, or a static one of the class given, by name and argument
     * count. Method handles, as plain reflection fails on MicroEmulator's classes once the JDK
     * generates an accessor for a method called often.
     */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                MethodHandle handle = MethodHandles.privateLookupIn(type, MethodHandles.lookup()).unreflect(method);
                if (!Modifier.isStatic(method.getModifiers())) {
                    handle = handle.bindTo(target);
                }
                try {
                    return handle.invokeWithArguments(args);
                } catch (Exception | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new IllegalStateException(t);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    Class<?> type(String className) throws ClassNotFoundException {
        return Class.forName(className, true, game.getClass().getClassLoader());
    }

    private static Object read(Class<?> type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
