/*
 * Robolectric tests for the SDK parts the Noah Party jobs rest on: guide flags kept by SquarePref,
 * a SquarePlazaInfo sent through a Parcel, SquareNetwork.ResponseData built from fake connections,
 * SquareNetwork.getInstance called from the main thread while another thread is creating it, and
 * SquareUtil.getFilePath resolving a content URI. Each test runs after PluginTestSupport's @Before
 * has put the listed classes' static fields back to their first values, so the network singleton
 * starts unset in every test.
 */
package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.PluginTestSupport;

/**
 * The SDK's own storage, parcels, responses and threads that the Noah Party jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SquareSdkTest extends PluginTestSupport {

    @Test
    public void guideFlagsSurviveANewInstance() {
        SquarePref pref = new SquarePref(app());
        pref.setShownGuideQuickPlay(true);
        pref.setShownGuideContacts(true);
        // save() comes before the second instance is built, so the assertions below check what was
        // written to storage, not fields still held by the first object.
        pref.save();
        SquarePref again = new SquarePref(app());
        assertTrue(again.isShownGuideQuickPlay());
        assertTrue(again.isShownGuideContacts());
    }

    @Test
    public void aPlazaKeepsItsRankThroughAParcel() throws Exception {
        // The JSON carries rank 3 and quick_flg 1, which the copy must report as getRank() == 3
        // and isQuickPlay() == true after the round trip.
        SquarePlazaInfo info = SquarePlazaInfo.createFromJSON(new JSONObject("{\"hiroba_id\":\"h1\",\"hiroba_name\":\"First\","
                + "\"rule_id\":\"r1\",\"rule_name\":\"R\",\"rule_type\":\"raid\",\"publish_target\":\"all\",\"rank\":3,\"quick_flg\":1}"));
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data; without rewinding to 0, CREATOR
        // would read past everything written.
        parcel.setDataPosition(0);
        SquarePlazaInfo copy = SquarePlazaInfo.CREATOR.createFromParcel(parcel);
        // The copy has already been built from the parcel, so the parcel can go back to the pool
        // here.
        parcel.recycle();
        assertEquals(3, copy.getRank());
        assertTrue(copy.isQuickPlay());
    }

    /** A connection that answers with a status, headers and a body, or no body at all (null). */
    private static HttpURLConnection answer(final int status, final String contentType, final String contentEncoding, final String body) throws Exception {
        // The URL is never contacted, because connect and disconnect do nothing. Header lookups
        // ignore case and answer only content-type and content-encoding; every other name gives
        // null. A null body makes getInputStream throw IOException, and getErrorStream always
        // gives null, so an error answer offers no readable stream at all.
        return new HttpURLConnection(new URL("http://127.0.0.1/")) {
            @Override
            public int getResponseCode() {
                return status;
            }

            @Override
            public String getHeaderField(String name) {
                return "content-type".equalsIgnoreCase(name) ? contentType : "content-encoding".equalsIgnoreCase(name) ? contentEncoding : null;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                if (body == null) {
                    throw new IOException("HTTP " + status);
                }
                return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public InputStream getErrorStream() {
                return null;
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
    }

    @Test
    public void responsesAreReadWithTheContentTypesCharsetOrAsEmpty() throws Exception {
        // The body holds a non-ASCII letter, which answer() turns into UTF-8 bytes. The string
        // only compares equal if those bytes are decoded as UTF-8, the charset that the content
        // type names.
        SquareNetwork.ResponseData read = SquareNetwork.ResponseData.createFromConnection(
                answer(200, "application/json; charset=UTF-8", "identity", "{\"name\":\"Été\"}"));
        assertEquals("{\"name\":\"Été\"}", read.getContentString());

        // A 401 with no headers and no stream must keep its status code and read as the empty
        // string rather than throw.
        SquareNetwork.ResponseData empty = SquareNetwork.ResponseData.createFromConnection(answer(401, null, null, null));
        assertEquals(401, empty.getStatusCode());
        assertEquals("", empty.getContentString());
    }

    @Test
    public void theMainThreadGetsTheNetworkWhileAnotherThreadCreatesIt() throws Exception {
        // The one-element array lets the lambda store its result, since a lambda can only capture
        // effectively final locals.
        final SquareNetwork[] created = new SquareNetwork[1];
        Thread creator = new Thread(() -> created[0] = SquareNetwork.getInstance(app()));
        // The main looper is drained before the creator starts, so any work found on it later was
        // posted by the creator.
        shadowOf(Looper.getMainLooper()).idle();
        creator.start();
        // The loop waits until the creator has posted work to the main looper (it is no longer
        // idle) or has finished. The main thread then calls getInstance while the creator may
        // still need that looper to run.
        while (shadowOf(Looper.getMainLooper()).isIdle() && creator.isAlive()) {
            Thread.sleep(10);
        }
        // A hang here is the fault; the creator is interrupted to end it
        final AtomicBoolean hung = new AtomicBoolean(false);
        // If getInstance returns within 5 s, this watchdog is interrupted at the next call but one
        // and ends without setting hung.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(5000);
                hung.set(true);
                creator.interrupt();
            } catch (InterruptedException done) {
            }
        });
        watchdog.start();
        SquareNetwork network = SquareNetwork.getInstance(app());
        watchdog.interrupt();
        // This runs whatever the creator posted, so it can finish before the join, which waits up
        // to 10 s.
        shadowOf(Looper.getMainLooper()).idle();
        creator.join(10000);
        assertFalse("the main thread waited for the creating thread", hung.get());
        // Both threads must end up with the very same instance.
        assertSame(network, created[0]);
    }

    /** Hands out one picture row, with the columns that the query asks for. */
    public static class Pictures extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A null projection falls back to the _ID and DATA columns.
            String[] columns = projection != null ? projection : new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = MediaStore.Images.Media.DATA.equals(columns[i]) ? "/sdcard/Pictures/a.png" : "7";
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void aContentUriGivesThePicturesFilePath() {
        Robolectric.setupContentProvider(Pictures.class, "pictures");
        assertEquals("/sdcard/Pictures/a.png", SquareUtil.getFilePath(app(), Uri.parse("content://pictures/images/7")));
    }
}
