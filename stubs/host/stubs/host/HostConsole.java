/*
 * Stand-in for the game (Unity's C# calls by class and method name) and for what Android's other
 * apps and the user do. It launches TroisAppActivity under Robolectric with the project's real
 * manifest, then reads one command a line from standard input; README.md gives the grammar.
 *
 * Start: stubs/start [SERVER_URL]
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calvotor.sgn.appmodulekit.troisapp.TroisAppActivity;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.calvotor.noah.unity.NoahPartyPlugin;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostConsole {
    private static final String[] PACKAGES = {"", "com.calvotor.cs1.", "com.calvotor.sgn.appmodulekit.application.",
            "com.lantatra.cpppluginframework.jni.", "jp.co.calvotor.noah.unity."};
    private static final String SERVER_URL = "jp.synotia.sdk.SERVER_URL";

    private ActivityController<TroisAppActivity> controller;
    private final NoahPartyPlugin plugin = new NoahPartyPlugin();
    private Object lastReturned = null;
    private Intent lastStarted = null;
    private ShadowActivity.IntentForResult lastForResult = null;
    private ActivityController<? extends Activity> screen = null;

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty(SERVER_URL, args[0]);
        }
        boolean ok = new JUnitCore().run(Request.method(HostConsole.class, "run")).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String serverUrl = System.getProperty(SERVER_URL);
        if (serverUrl != null) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putString(SERVER_URL, serverUrl);
        }
        // A device: its storage mounted with a Pictures folder, and an Android ID.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // A new random ID is set on every run, whereas a device keeps the same Android ID across
        // launches of the app.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        launch(null);
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            List<String> words = split(line.trim());
            if (words.isEmpty() || words.get(0).startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
            try {
                command(words.get(0), words.subList(1, words.size()));
                settle(before);
            } catch (Throwable e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("! " + cause);
            }
            System.out.flush();
        }
    }

    private void command(String verb, List<String> args) throws Exception {
        Activity activity = UnityPlayer.currentActivity;
        switch (verb) {
        case "call": {
            int dot = args.get(0).lastIndexOf('.');
            Class<?> type = findClass(args.get(0).substring(0, dot));
            lastReturned = invoke(type, null, args.get(0).substring(dot + 1), args.subList(1, args.size()));
            break;
        }
        case "obj":
            invoke(lastReturned.getClass(), lastReturned, args.get(0), args.subList(1, args.size()));
            break;
        case "noah":
            invoke(NoahPartyPlugin.class, plugin, args.get(0), args.subList(1, args.size()));
            break;
        case "link":
            controller.pause();
            controller.newIntent(link(args));
            controller.resume();
            break;
        case "grant":
        case "deny": {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, verb.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (verb.equals("grant")) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            break;
        }
        case "result":
            shadowOf(activity).callOnActivityResult(lastForResult.requestCode, Integer.parseInt(args.get(0)), null);
            break;
        case "started":
            System.out.println(lastStarted == null ? "(none)" : describe(lastStarted));
            break;
        case "relaunch":
            controller.pause().stop().destroy();
            launch(args.isEmpty() ? null : link(args));
            break;
        case "rows":
            rows(args);
            break;
        case "browse":
            browse(args.get(0));
            break;
        default:
            throw new IllegalArgumentException("unknown command " + verb);
        }
    }

    private void launch(Intent intent) {
        controller = intent == null ? Robolectric.buildActivity(TroisAppActivity.class)
                : Robolectric.buildActivity(TroisAppActivity.class, intent);
        controller.setup();
    }

    /** A VIEW intent with the URI and one extra, as a browser sends it. */
    private static Intent link(List<String> args) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(args.get(0)));
        intent.putExtra("com.android.browser.application_id", "com.android.browser");
        return intent;
    }

    private Object invoke(Class<?> type, Object target, String name, List<String> args) throws Exception {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = convert(types[i], args.get(i));
                }
                Object result = method.invoke(target, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("=> " + show(result));
                }
                return result;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.size() + " arguments");
    }

    private static Object convert(Class<?> type, String text) {
        if (text.equals("null")) {
            return null;
        } else if (type == int.class) {
            return Integer.parseInt(text);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(text);
        } else if (type == byte[].class) {
            return text.startsWith("hex:") ? fromHex(text.substring(4)) : text.getBytes(StandardCharsets.UTF_8);
        } else if (type == String.class) {
            return text;
        } else if (text.equals("activity")) {
            return UnityPlayer.currentActivity;
        }
        throw new IllegalArgumentException("cannot make a " + type.getSimpleName() + " from " + text);
    }

    private static String show(Object value) {
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
            String text = new String(bytes, StandardCharsets.UTF_8);
            boolean printable = text.chars().allMatch(c -> c >= 0x20 && c != 0xfffd);
            return "bytes[" + bytes.length + "] hex:" + hex + (printable ? " \"" + text + "\"" : "");
        } else if (value instanceof Object[]) {
            return Arrays.toString((Object[]) value);
        }
        return String.valueOf(value);
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder("action=" + intent.getAction() + " data=" + intent.getData()
                + " type=" + intent.getType() + " package=" + intent.getPackage()
                + " component=" + (intent.getComponent() == null ? null : intent.getComponent().getClassName()));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                s.append("\n  extra ").append(key).append(" = ")
                        .append(value instanceof Intent ? "{" + describe((Intent) value).replace("\n", "\n  ") + "}" : value);
            }
        }
        return s.toString();
    }

    /** Lists the rows of the screen the last command opened, or chooses row N (from 1). */
    private void rows(List<String> args) {
        if (screen == null || screen.get().isFinishing()) {
            System.out.println("(no screen)");
            return;
        }
        ListView list = findList(screen.get().getWindow().getDecorView());
        if (args.isEmpty()) {
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println((i + 1) + ". " + list.getItemAtPosition(i));
            }
            System.out.println("(" + list.getCount() + " rows)");
        } else {
            int position = Integer.parseInt(args.get(0)) - 1;
            if (position < 0 || position >= list.getCount()) {
                System.out.println("(no such row)");
                return;
            }
            list.performItemClick(null, position, list.getItemIdAtPosition(position));
        }
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** The browser fetches a page: its status, where it redirects and what it shows. */
    private static void browse(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, unlike a browser, which would load the Location target. Only
        // the status, the Location header and this response's body are printed.
        conn.setInstanceFollowRedirects(false);
        int status = conn.getResponseCode();
        System.out.println("HTTP " + status);
        if (conn.getHeaderField("Location") != null) {
            System.out.println("Location: " + conn.getHeaderField("Location"));
        }
        InputStream body = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        if (body != null) {
            System.out.println(new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
        conn.disconnect();
    }

    /**
     * Lets the main looper run until the work the command posted to background threads has come
     * back: no new or SDK thread is running and the main looper stays idle (5 s at most).
     */
    private void settle(Set<Thread> before) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        long quietSince = -1;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                boolean watched = !before.contains(thread) || thread.getName().startsWith("jp.synotia.sdk");
                if (watched && thread != Thread.currentThread()
                        && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED)) {
                    busy = true;
                }
            }
            if (busy || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = -1;
            } else if (quietSince < 0) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 100) {
                break;
            }
            Thread.sleep(10);
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            lastStarted = started;
            // Android opens a screen of this app that an intent names.
            if (started.getComponent() != null && RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(started, 0) != null) {
                screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
                settle(new HashSet<Thread>(Thread.getAllStackTraces().keySet()));
                return;
            }
        }
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(UnityPlayer.currentActivity).getNextStartedActivityForResult()) != null) {
            lastForResult = forResult;
        }
    }

    private static Class<?> findClass(String name) throws ClassNotFoundException {
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(name);
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Words split at blanks; "double" or 'single' quotes keep blanks in one word. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<String>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)").matcher(line);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
        }
        return words;
    }
}
