/*
 * Drives NoahPartyPlugin end to end against a NoahPartyServer started fresh for each test, whose
 * URL is written into the SERVER_URL meta-data before TroisAppActivity launches. Answers from the
 * plugin are read with await by game object and method name, and serverLog captures what the
 * server printed about the requests it got. OtherDevice signs a second user in over plain HTTP, so
 * invites, friend adds, notices and account takeover can be checked from both sides.
 */
package jp.co.calvotor.noah.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.calvotor.sgn.appmodulekit.troisapp.TroisAppActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jp.synotia.sdk.NoahPartyActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.NoahPartyServer;
import testsupport.PluginTestSupport;

/**
 * The game's Noah Party calls, through NoahPartyPlugin, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NoahPartyPluginTest extends PluginTestSupport {
    /**
     * Redirect URI that OtherDevice sends both to the authorize step and with the code to
     * /api/token.
     */
    private static final String REDIRECT = "com.calvotor.fantasytheater.party://auth";
    /**
     * Two plazas, h1 and h2, both for feature 5; the test asking for feature 9 gets none.
     */
    private static final String PLAZAS = "[{\"hiroba_id\":\"h1\",\"hiroba_name\":\"First\",\"rule_id\":\"r1\",\"rule_name\":\"R\","
            + "\"rule_type\":\"raid\",\"publish_target\":\"all\",\"feature_id\":5,\"feature_name\":\"F\"},"
            + "{\"hiroba_id\":\"h2\",\"hiroba_name\":\"Second\",\"rule_id\":\"r2\",\"rule_name\":\"R\","
            + "\"rule_type\":\"match\",\"publish_target\":\"all\",\"feature_id\":5,\"feature_name\":\"F\"}]";

    /**
     * Collects what the server prints, through an auto-flushing PrintStream.
     */
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private NoahPartyServer server;
    private NoahPartyPlugin plugin;

    @Before
    public void startServerAndGame() throws Exception {
        startServer(3600);
    }

    /**
     * Stops any earlier server, starts one whose tokens last tokenSeconds, points the SDK at it,
     * launches the activity and makes a new plugin; anExpiredTokenIsRefreshed calls it again with
     * 1.
     */
    private void startServer(long tokenSeconds) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new NoahPartyServer(0, "YOUR_APP_ID", "YOUR_SECRET_KEY", "YOUR_GAME_ID", PLAZAS, tokenSeconds, new PrintStream(serverLog, true));
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.putString("jp.synotia.sdk.SERVER_URL", server.getUrl());
        Robolectric.buildActivity(TroisAppActivity.class).setup();
        plugin = new NoahPartyPlugin();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Sets up the plugin with the same ids the server was started with, then waits for OnSignin to
     * answer 0.
     */
    private void signin() throws Exception {
        plugin.setup("YOUR_APP_ID", "YOUR_SECRET_KEY", "YOUR_GAME_ID");
        plugin.signin();
        assertEquals("0", await("NoahParty.OnSignin"));
    }

    private JSONObject profile() throws Exception {
        plugin.retrieveProfile();
        return new JSONObject(await("NoahParty.OnRetrieve"));
    }

    /**
     * Lets pending SDK work finish, then takes the next activity started on the app, or null when
     * none was.
     */
    private Intent lastStarted() throws Exception {
        settleSdk();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** This device's invite link, as the Facebook means opens it. */
    private Uri inviteLink() throws Exception {
        // Means 2 opens a VIEW intent in the app's own scheme, whose data is this user's invite
        // link with its u and v parameters.
        plugin.socialInvite(2);
        return lastStarted().getData();
    }

    private static HttpURLConnection http(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header of authorize and sign-in pages can be
        // read.
        conn.setInstanceFollowRedirects(false);
        return conn;
    }

    /** Another device on the same server, talking to it directly. */
    private class OtherDevice {
        final String token;
        final String squareId;

        OtherDevice() throws Exception {
            // Gets a new uid, authorizes it and takes the code from the redirect's Location; the
            // code is then exchanged at /api/token for an access token, which is used to fetch
            // this user's square_id.
            String uid = new JSONObject(read(http(server.getUrl() + "/api/account/uid"))).getString("uid");
            String location = http(server.getUrl() + "/api/authorize?client_id=YOUR_APP_ID&uid=" + uid
                    + "&redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8")).getHeaderField("Location");
            HttpURLConnection post = http(server.getUrl() + "/api/token");
            post.setDoOutput(true);
            try (OutputStream out = post.getOutputStream()) {
                out.write(("grant_type=authorization_code&client_id=YOUR_APP_ID&client_secret=YOUR_SECRET_KEY&code="
                        + Uri.parse(location).getQueryParameter("code") + "&redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8"))
                        .getBytes(StandardCharsets.UTF_8));
            }
            token = new JSONObject(read(post)).getString("access_token");
            squareId = new JSONObject(get("/api/userprofile?game_id=YOUR_GAME_ID")).getString("square_id");
        }

        String get(String pathAndQuery) throws Exception {
            // pathAndQuery must already contain a query, since the token is appended with &, e.g.
            // /api/x?a=1 becomes /api/x?a=1&access_token= followed by the token.
            return read(http(server.getUrl() + pathAndQuery + "&access_token=" + token));
        }

        String inviteLink() throws Exception {
            return new JSONObject(get("/api/invite/info?game_id=YOUR_GAME_ID&invite_means=fb")).getString("invite_page");
        }

        int noticeCount() throws Exception {
            return new JSONObject(get("/api/notice/count?game_id=YOUR_GAME_ID")).getInt("count");
        }
    }

    private static String read(HttpURLConnection conn) throws Exception {
        // Reads the whole body as UTF-8; a status of 400 or more makes getInputStream throw.
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void signinBeforeSetupAnswersUninitialized() throws Exception {
        plugin.signin();
        // Without setup, signin answers 2 and the plugin stays not ready.
        assertEquals("2", await("NoahParty.OnSignin"));
        assertFalse(plugin.isReady());
    }

    @Test
    public void signinInDebugModeMakesReadyAndSignoutUndoesIt() throws Exception {
        plugin.setup("YOUR_APP_ID", "YOUR_SECRET_KEY", "YOUR_GAME_ID");
        plugin.setDebugMode(true);
        plugin.signin();
        assertEquals("0", await("NoahParty.OnSignin"));
        assertTrue(plugin.isReady());
        plugin.signout();
        // Signout takes effect asynchronously, so pending SDK work is settled before checking.
        settleSdk();
        assertFalse(plugin.isReady());
    }

    @Test
    public void agreementShowsInTheProfile() throws Exception {
        signin();
        // A newly signed-in user has not yet agreed.
        assertFalse(profile().getBoolean("agreement"));
        plugin.agreeToTerms();
        assertEquals("0", await("NoahParty.OnAgree"));
        assertTrue(profile().getBoolean("agreement"));
    }

    @Test
    public void nicknameIsTrimmedAndBlankOneSendsNothing() throws Exception {
        signin();
        // Surrounding spaces, including the ideographic space U+3000, are trimmed, so Alice is
        // stored.
        plugin.setPartyNickname("  Alice \u3000");
        assertEquals("0", await("NoahParty.OnNickname"));
        // A name that is blank after trimming is not sent, so no answer is awaited for it.
        plugin.setPartyNickname("   ");
        JSONObject profile = profile();
        assertEquals("Alice", profile.getString("nickname"));
        // Splitting on the path gives one piece more than it occurs, so length - 1 counts setting
        // requests; a count of one means the blank name never went out.
        assertEquals(1, serverLog.toString().split("/api/userprofile/setting").length - 1);
    }

    @Test
    public void guidAndGameUserNameReachTheServer() throws Exception {
        signin();
        plugin.setGUID("guid-7");
        plugin.setGameUserName("Hero");
        settleSdk();
        // The server must have logged the game id, user name and GUID together.
        assertTrue(serverLog.toString().contains("game_id=YOUR_GAME_ID, game_user_name=Hero, guid=guid-7"));
    }

    @Test
    public void noticeCountCountsAFriendAddFromAnotherDevice() throws Exception {
        signin();
        plugin.retrieveNoticeCount();
        assertEquals(0, new JSONObject(await("NoahParty.OnRetrieveNoticeCount")).getInt("count"));
        Uri link = inviteLink();
        // The other device adds this user directly with the u and v from this user's invite link,
        // which must leave one notice here.
        new OtherDevice().get("/api/friend/approval/direct?user_id=" + link.getQueryParameter("u")
                + "&verify_cd=" + link.getQueryParameter("v"));
        plugin.retrieveNoticeCount();
        JSONObject count = new JSONObject(await("NoahParty.OnRetrieveNoticeCount"));
        assertEquals(1, count.getInt("count"));
        assertEquals(0, count.getInt("response_code"));
    }

    @Test
    public void webPagesOpenInTheBrowser() throws Exception {
        signin();
        plugin.webAccountLogin();
        Intent login = lastStarted();
        assertEquals(Intent.ACTION_VIEW, login.getAction());
        // The login page is the server's /web/authorize, carrying the access token.
        assertTrue(login.getDataString().startsWith(server.getUrl() + "/web/authorize?access_token="));
        plugin.webAccountRegister();
        assertTrue(lastStarted().getDataString().startsWith(server.getUrl() + "/web/account/regist?access_token="));
    }

    @Test
    public void theWebSignInPagesLinkSignsIn() throws Exception {
        signin();
        plugin.webAccountLogin();
        // The sign-in page answers with a redirect whose Location is an app link; opening it signs
        // in and answers 0.
        String location = http(lastStarted().getDataString()).getHeaderField("Location");
        assertTrue(plugin.openUrl(location));
        assertEquals("0", await("NoahParty.OnOpenURL"));
        // The profile's verify_code must equal the v parameter of that link.
        assertEquals(Uri.parse(location).getQueryParameter("v"), profile().getString("verify_code"));
    }

    @Test
    public void eachInviteMeansStartsItsIntent() throws Exception {
        signin();
        // Means 0 to 4 are checked in order, each pairing the action and scheme at the same index,
        // e.g. means 1 must start SENDTO with mailto.
        String[] actions = {Intent.ACTION_VIEW, Intent.ACTION_SENDTO, Intent.ACTION_VIEW, Intent.ACTION_SENDTO, Intent.ACTION_VIEW};
        String[] schemes = {"line", "mailto", "com.calvotor.fantasytheater.party", "sms", "https"};
        for (int means = 0; means < 5; means++) {
            plugin.socialInvite(means);
            Intent intent = lastStarted();
            assertEquals(actions[means], intent.getAction());
            assertEquals(schemes[means], intent.getData().getScheme());
        }
    }

    @Test
    public void anInviteLinkAddsTheFriendOnlyWithTheRightVerifyCode() throws Exception {
        OtherDevice other = new OtherDevice();
        signin();
        Uri link = Uri.parse(other.inviteLink());
        // The same link with only the verify code replaced, e.g. v=42 becomes v=wrong.
        String wrong = link.toString().replace("v=" + link.getQueryParameter("v"), "v=wrong");
        // openUrl takes the link, but the server refuses it, so the other device gets no notice.
        assertTrue(plugin.openUrl(wrong));
        assertNotEquals("0", await("NoahParty.OnOpenURL"));
        assertEquals(0, other.noticeCount());
        // With the right code the friend is added and the other device counts one notice.
        assertTrue(plugin.openUrl(link.toString()));
        assertEquals("0", await("NoahParty.OnOpenURL"));
        assertEquals(1, other.noticeCount());
    }

    @Test
    public void takeOverNeedsThePasswordSetOnTheRegisterPage() throws Exception {
        OtherDevice other = new OtherDevice();
        // Registers a mail address and password for the other user through the web register page.
        other.get("/web/account/regist?mail_address=a%40example.com&password=pw123");
        signin();
        // A wrong password must fail; the right one succeeds and moves this device onto the other
        // user's id.
        plugin.takeOverAccount(other.squareId, "wrong");
        assertNotEquals("0", await("NoahParty.OnTakeOverAccount"));
        plugin.takeOverAccount(other.squareId, "pw123");
        assertEquals("0", await("NoahParty.OnTakeOverAccount"));
        assertEquals(other.squareId, profile().getString("noahparty_id"));
    }

    @Test
    public void appImageHasBothUrls() throws Exception {
        signin();
        plugin.retrieveAppImage();
        JSONObject image = new JSONObject(await("NoahParty.OnRetrieveAppImage"));
        assertEquals(0, image.getInt("response_code"));
        assertEquals(server.getUrl() + "/images/YOUR_GAME_ID/invite.png", image.getString("invite_image_url"));
        // The invite image is a fixed path under the game id; the QR code is a server URL with the
        // data as its query.
        assertTrue(image.getString("qrcode_url").startsWith(server.getUrl() + "/qrcode?data="));
    }

    @Test
    public void openUrlTakesOnlyKnownTypesWithTheirParameters() throws Exception {
        signin();
        // Each is refused: unknown type, invite without v, auth without rurl, and a link outside
        // the app's scheme; none may send a message.
        assertFalse(plugin.openUrl("com.calvotor.fantasytheater.party://x?t=other"));
        assertFalse(plugin.openUrl("com.calvotor.fantasytheater.party://x?t=invite&u=1"));
        assertFalse(plugin.openUrl("com.calvotor.fantasytheater.party://x?t=auth&code=abc"));
        assertFalse(plugin.openUrl("https://x?t=invite&u=1&v=2"));
        settleSdk();
        assertTrue(messages().isEmpty());
    }

    @Test
    public void aRefusedCodeDoesNotSignIn() throws Exception {
        signin();
        // An auth link with code and rurl is accepted, but the unknown code makes the sign-in
        // answer 3.
        assertTrue(plugin.openUrl("com.calvotor.fantasytheater.party://auth?t=auth&code=unknown&rurl=" + URLEncoder.encode(REDIRECT, "UTF-8")));
        assertEquals("3", await("NoahParty.OnOpenURL"));
    }

    @Test
    public void anExpiredTokenIsRefreshed() throws Exception {
        // Tokens last 1 second, so after 1.1 seconds the plugin is not ready; the next profile
        // call still answers 0 because the SDK refreshes the token, which the server log shows.
        startServer(1);
        signin();
        Thread.sleep(1100);
        assertFalse(plugin.isReady());
        assertEquals(0, profile().getInt("response_code"));
        assertTrue(serverLog.toString().contains("grant_type=refresh_token"));
    }

    @Test
    public void thePartyScreenListsTheEventsPlazasAndPlaysTheChosenOne() throws Exception {
        signin();
        String me = profile().getString("noahparty_id");
        // Asks for event 5 with extra JSON; the intent started is the party screen, built here
        // from that intent.
        plugin.createNoahPartyIntent(5, "{\"stage\":\"3\"}");
        Intent intent = lastStarted();
        NoahPartyActivity screen = Robolectric.buildActivity(NoahPartyActivity.class, intent).setup().get();
        settleSdk();
        ListView list = screen.getListView();
        // Both plazas of event 5 are listed by name, with Second in row 1.
        assertEquals(2, list.getCount());
        assertEquals("Second", list.getItemAtPosition(1));
        // Clicking row 1 plays h2 with rule r2, answers OnPlay with this user's Noah Party id, and
        // finishes the screen.
        list.performItemClick(null, 1, 1);
        JSONObject play = new JSONObject(await("NoahParty.OnPlay"));
        assertEquals(me, play.getString("noahparty_id"));
        assertEquals("h2", play.getString("hiroba_id"));
        assertEquals("r2", play.getString("rule_id"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void thePartyScreenOfAnEventWithoutPlazasIsEmpty() throws Exception {
        signin();
        // Event 9 has no plazas, so the list stays empty.
        plugin.createNoahPartyIntent(9, null);
        NoahPartyActivity screen = Robolectric.buildActivity(NoahPartyActivity.class, lastStarted()).setup().get();
        settleSdk();
        assertEquals(0, screen.getListView().getCount());
    }

    @Test
    public void nothingOpensBeforeSetup() throws Exception {
        plugin.createNoahPartyIntent(5, null);
        plugin.webAccountLogin();
        plugin.webAccountRegister();
        // Before setup, none of the three calls starts an activity.
        assertNull(lastStarted());
    }
}
