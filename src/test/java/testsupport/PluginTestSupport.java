/*
 * Base for the plug-in's Robolectric tests. Before each test, it puts every static non-final field
 * of the listed classes back to the value recorded before the first test, then sends System.out
 * into a buffer until @After restores it. messages() and await() read the lines printed with the
 * "UnitySendMessage " prefix from that buffer. settleSdk() pumps SquareThread's handler and the
 * main looper in turn.
 */
package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Puts the plug-in's static state back as it was before the first test, and collects what the
 * Unity stand-in sends to the game.
 */
public abstract class PluginTestSupport {
    private static final String[] STATEFUL = {"com.unity3d.player.UnityPlayer",
            "com.calvotor.sgn.appmodulekit.AppModuleHook", "com.calvotor.sgn.appmodulekit.debug.DebugLog",
            "com.calvotor.sgn.appmodulekit.troisapp.NoahParyHandler", "com.calvotor.sgn.appmodulekit.application.BundleVersion",
            "com.calvotor.sgn.appmodulekit.iap.InAppPurchase", "com.calvotor.sgn.appmodulekit.pnote.PnoteHandler",
            "com.calvotor.sgn.appmodulekit.atom.AtomHandler", "com.calvotor.cs1.Storage", "com.calvotor.cs1.Social",
            "jp.synotia.sdk.NoahParty", "jp.synotia.sdk.SquareManager", "jp.synotia.sdk.SquareNetwork",
            "jp.synotia.sdk.SquareLoginManager", "jp.synotia.sdk.SquareNotice", "jp.synotia.sdk.SquareThread",
            "jp.synotia.sdk.SquareLog"};
    /**
     * Static, so the snapshot is taken once, at the first test, and reused for every later test.
     */
    private static Map<Field, Object> initial = null;

    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private PrintStream originalOut;

    @Before
    public void resetPluginState() throws Exception {
        // Only the first call records values. A field holding an object is restored to that same
        // object, so changes made inside it, such as entries added to a collection, are not
        // undone.
        if (initial == null) {
            initial = new HashMap<Field, Object>();
            for (String name : STATEFUL) {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        initial.put(field, field.get(null));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> entry : initial.entrySet()) {
            entry.getKey().set(null, entry.getValue());
        }
        originalOut = System.out;
        // Autoflush is on, so each println reaches the buffer at once and messages() sees it.
        System.setOut(new PrintStream(captured, true));
    }

    @After
    public void restoreOut() {
        System.setOut(originalOut);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The lines UnitySendMessage has printed so far, as "OBJECT.METHOD MESSAGE". */
    protected List<String> messages() {
        List<String> messages = new ArrayList<String>();
        // Lines without the prefix are dropped; for example, "UnitySendMessage Game.OnLogin ok"
        // becomes "Game.OnLogin ok".
        for (String line : captured.toString().split("\n")) {
            if (line.startsWith("UnitySendMessage ")) {
                messages.add(line.substring("UnitySendMessage ".length()));
            }
        }
        return messages;
    }

    /** Runs the main looper until the game hears "OBJECT.METHOD"; answers the message. */
    protected String await(String objectMethod) throws Exception {
        // The loop polls for up to 10 s, idling the main looper and then sleeping 10 ms each
        // round.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : messages()) {
                // The trailing space stops "A.B" from matching "A.Bc …". reset() clears all
                // captured output, including any other messages not yet read.
                if (message.startsWith(objectMethod + " ")) {
                    captured.reset();
                    return message.substring(objectMethod.length() + 1);
                }
            }
            Thread.sleep(10);
        }
        // fail throws AssertionError; the return only satisfies the compiler.
        fail("the game never heard " + objectMethod + "; it heard " + messages());
        return null;
    }

    /** Lets the SDK's thread finish what is posted to it, then the main looper. */
    protected static void settleSdk() throws Exception {
        // Each round posts a marker to SquareThread's handler and waits until it has run, so work
        // posted before it has run too, and then idles the main looper. Three rounds cover work
        // that passes back and forth between the two threads. The await result is ignored, so
        // after 10 s a round goes on even if the marker has not run.
        for (int round = 0; round < 3; round++) {
            // getMethod finds only public methods, and invoke(null) requires getHandler to be
            // static.
            java.lang.reflect.Method getHandler = Class.forName("jp.synotia.sdk.SquareThread").getMethod("getHandler");
            getHandler.setAccessible(true);
            final CountDownLatch done = new CountDownLatch(1);
            ((Handler) getHandler.invoke(null)).post(done::countDown);
            done.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
