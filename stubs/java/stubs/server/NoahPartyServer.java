/*
 * Stand-in for the Noah Party server (the SDK's API, login and upload hosts), which cannot be had
 * here. A small working replacement on Java's built-in HTTP server: it keeps its state in memory,
 * prints one line per request it answers, and answers the endpoints that the plug-in's jobs reach.
 * The two web pages the browser opens (sign-in and account registration) are plain stand-ins.
 *
 * Start: java -cp target/classes stubs.server.NoahPartyServer PORT CLIENT_ID CLIENT_SECRET GAME_ID [PLAZA_FILE]
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class NoahPartyServer {

    static class Account {
        String uid;
        String squareId;
        String verifyCode;
        String nickname = "";
        boolean agreement;
        String guid;
        String gameUserName;
        String mailAddress;
        String password;
        int unreadNotices;
        Set<String> friends = new HashSet<String>();
    }

    static class Grant {
        Account account;
        String redirectUri;
    }

    static class Token {
        Account account;
        long expiresAt;
    }

    /** An answer that ends the request with an error status and body. */
    static class Refusal extends Exception {
        final int status;
        final int code;

        Refusal(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final String clientId;
    private final String clientSecret;
    private final String gameId;
    private final String plazaJson;
    private final long tokenSeconds;
    private final PrintStream log;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Account> accountsByUid = new HashMap<String, Account>();
    private final Map<String, Account> accountsBySquareId = new HashMap<String, Account>();
    private final Map<String, Grant> codes = new HashMap<String, Grant>();
    private final Map<String, Token> accessTokens = new HashMap<String, Token>();
    private final Map<String, Account> refreshTokens = new HashMap<String, Account>();
    /** The redirect URI the app authorized with: the app's ".party" scheme. */
    private String appRedirectUri = null;

    /**
     * @param port a loopback port, 0 for a free one
     * @param plazaJson the game's plazas as a JSON array, or null for none
     * @param tokenSeconds how long an access token lives
     */
    public NoahPartyServer(int port, String clientId, String clientSecret, String gameId, String plazaJson,
                           long tokenSeconds, PrintStream log) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.gameId = gameId;
        this.plazaJson = plazaJson == null ? "[]" : plazaJson;
        this.tokenSeconds = tokenSeconds;
        this.log = log;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: NoahPartyServer PORT CLIENT_ID CLIENT_SECRET GAME_ID [PLAZA_FILE]");
            System.exit(2);
        }
        String plazas = args.length > 4 ? new String(Files.readAllBytes(Paths.get(args[4])), StandardCharsets.UTF_8) : null;
        NoahPartyServer server = new NoahPartyServer(Integer.parseInt(args[0]), args[1], args[2], args[3], plazas, 3600, System.out);
        System.out.println("Noah Party server stand-in at " + server.getUrl());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        }
        log.println(exchange.getRequestMethod() + " " + path + " " + params);
        log.flush();
        int status = 200;
        String body;
        try {
            body = answer(exchange, path, params);
            if (body == null) {
                return;
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            body = json("error_code", refusal.code, "error_message", refusal.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * @return the JSON body of a 200 answer, or null when a redirect was sent
     */
    private String answer(HttpExchange exchange, String path, Map<String, String> p) throws Refusal, IOException {
        Token given = p.containsKey("access_token") ? validToken(p.get("access_token")) : null;
        switch (path) {
        case "/api/account/uid": {
            Account account = new Account();
            account.uid = newId(16);
            do {
                account.squareId = Integer.toString(10000000 + random.nextInt(90000000));
            } while (accountsBySquareId.containsKey(account.squareId));
            account.verifyCode = newId(6);
            accountsByUid.put(account.uid, account);
            accountsBySquareId.put(account.squareId, account);
            return json("uid", account.uid);
        }
        case "/api/authorize": {
            checkClient(p.get("client_id"));
            Account account = accountsByUid.get(p.get("uid"));
            if (account == null) {
                throw new Refusal(400, 4, "unknown uid");
            }
            appRedirectUri = require(p, "redirect_uri");
            return redirect(exchange, appRedirectUri + "?code=" + newCode(account, appRedirectUri));
        }
        case "/api/token":
            return token(p);
        case "/web/authorize": {
            Account account = require(given);
            String redirect = appRedirectUri;
            return redirect(exchange, redirect + "?t=auth&code=" + newCode(account, redirect)
                    + "&rurl=" + encode(redirect) + "&v=" + account.verifyCode);
        }
        case "/web/account/regist": {
            Account account = require(given);
            if (p.get("mail_address") == null || p.get("password") == null) {
                return json("page", "account register", "fields", "mail_address,password");
            }
            account.mailAddress = p.get("mail_address");
            account.password = p.get("password");
            return json("registered", account.mailAddress);
        }
        case "/api/account/takeover/check": {
            checkGame(p.get("game_id"));
            Account account = accountsBySquareId.get(p.get("square_id"));
            if (account == null || account.password == null || !account.password.equals(p.get("password"))) {
                throw new Refusal(403, 5, "wrong id or password");
            }
            return json("uid", account.uid, "verify_cd", account.verifyCode);
        }
        default:
            break;
        }

        Account account = require(given);
        switch (path) {
        case "/api/userprofile":
            checkGame(p.get("game_id"));
            return json("square_id", account.squareId, "nickname", account.nickname, "agreement", account.agreement ? 1 : 0);
        case "/api/userprofile/setting":
            if (p.containsKey("nickname")) {
                account.nickname = p.get("nickname");
            }
            return "{}";
        case "/api/usergame/setting":
            checkGame(p.get("game_id"));
            account.guid = require(p, "guid");
            if (p.containsKey("game_user_name")) {
                account.gameUserName = p.get("game_user_name");
            }
            return "{}";
        case "/api/policies/terms/agree":
            account.agreement = "1".equals(p.get("agreement"));
            return "{}";
        case "/api/tutorial/guide":
            return "{\"disp_guide_hiroba\":0,\"disp_guide_hiroba_list\":0,\"disp_guide_friend\":0,\"disp_guide_quick\":0,"
                    + "\"disp_guide_phonebook\":0,\"end_tutorial\":1,\"regist_nickname\":" + (account.nickname.isEmpty() ? 0 : 1) + "}";
        case "/api/notice/count":
            return "{\"count\":" + account.unreadNotices + "}";
        case "/api/invite/info": {
            checkGame(p.get("game_id"));
            String means = require(p, "invite_means");
            if (!Set.of("line", "mail", "fb", "sms", "twitter").contains(means)) {
                throw new Refusal(400, 6, "unknown invite means");
            }
            return json("invite_subject", "Join me in the party",
                    "invite_body", "Add me as a friend (" + means + "), my ID is " + account.squareId,
                    "invite_page", invitePage(account));
        }
        case "/api/invite/qrcode":
            checkGame(p.get("game_id"));
            return json("qrcode_url", getUrl() + "/qrcode?data=" + encode(invitePage(account)));
        case "/api/game/imageinfo":
            checkGame(p.get("game_id"));
            return json("friend_invite_image_url", getUrl() + "/images/" + gameId + "/invite.png");
        case "/api/friend/approval/direct": {
            Account friend = accountsBySquareId.get(p.get("user_id"));
            if (friend == null || friend == account) {
                throw new Refusal(400, 7, "no such user to add");
            }
            if (!friend.verifyCode.equals(p.get("verify_cd"))) {
                throw new Refusal(403, 8, "wrong verify code");
            }
            if (account.friends.add(friend.squareId)) {
                friend.friends.add(account.squareId);
                friend.unreadNotices++;
            }
            return "{}";
        }
        case "/api/hiroba/list":
            checkGame(p.get("game_id"));
            return "{\"data_list\":" + plazaJson + "}";
        default:
            throw new Refusal(404, 9, "no such API: " + path);
        }
    }

    private String token(Map<String, String> p) throws Refusal {
        checkClient(p.get("client_id"));
        Account account;
        if ("authorization_code".equals(p.get("grant_type"))) {
            if (!clientSecret.equals(p.get("client_secret"))) {
                throw new Refusal(401, 10, "wrong client secret");
            }
            Grant grant = codes.remove(p.get("code"));
            if (grant == null || !grant.redirectUri.equals(p.get("redirect_uri"))) {
                throw new Refusal(400, 11, "unknown or used code");
            }
            account = grant.account;
        } else if ("refresh_token".equals(p.get("grant_type"))) {
            account = refreshTokens.remove(p.get("refresh_token"));
            if (account == null) {
                throw new Refusal(400, 12, "unknown refresh token");
            }
        } else {
            throw new Refusal(400, 13, "unknown grant type");
        }
        Token token = new Token();
        token.account = account;
        token.expiresAt = System.currentTimeMillis() + tokenSeconds * 1000;
        String accessToken = newId(24);
        String refreshToken = newId(24);
        accessTokens.put(accessToken, token);
        refreshTokens.put(refreshToken, account);
        return "{\"access_token\":\"" + accessToken + "\",\"expires_in\":" + tokenSeconds
                + ",\"refresh_token\":\"" + refreshToken + "\"}";
    }

    /** A given access token must be known and alive. */
    private Token validToken(String accessToken) throws Refusal {
        Token token = accessTokens.get(accessToken);
        if (token == null || token.expiresAt < System.currentTimeMillis()) {
            throw new Refusal(401, 3, "access token missing, unknown or expired");
        }
        return token;
    }

    private Account require(Token token) throws Refusal {
        if (token == null) {
            throw new Refusal(401, 3, "access token missing, unknown or expired");
        }
        return token.account;
    }

    private String require(Map<String, String> p, String key) throws Refusal {
        String value = p.get(key);
        if (value == null || value.isEmpty()) {
            throw new Refusal(400, 14, "missing " + key);
        }
        return value;
    }

    private void checkClient(String id) throws Refusal {
        if (!clientId.equals(id)) {
            throw new Refusal(400, 15, "unknown client");
        }
    }

    private void checkGame(String id) throws Refusal {
        if (!gameId.equals(id)) {
            throw new Refusal(400, 16, "unknown game");
        }
    }

    /** The invite link, in the app's ".party" scheme, carrying the account's square id and verify code. */
    private String invitePage(Account account) {
        String scheme = appRedirectUri.substring(0, appRedirectUri.indexOf("://"));
        return scheme + "://invite?t=invite&u=" + account.squareId + "&v=" + account.verifyCode;
    }

    private String newCode(Account account, String redirectUri) {
        Grant grant = new Grant();
        grant.account = account;
        grant.redirectUri = redirectUri;
        String code = newId(20);
        codes.put(code, grant);
        return code;
    }

    private String newId(int length) {
        String chars = "abcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) {
            id.append(chars.charAt(random.nextInt(chars.length())));
        }
        return id.toString();
    }

    private String redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
        return null;
    }

    /** A JSON object of the given key, value pairs; values are strings or numbers. */
    private static String json(Object... pairs) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            json.append(i == 0 ? "" : ",").append(quote(pairs[i].toString())).append(':');
            json.append(pairs[i + 1] instanceof Number ? pairs[i + 1].toString() : quote(String.valueOf(pairs[i + 1])));
        }
        return json.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                q.append('\\').append(c);
            } else if (c < 0x20) {
                q.append(String.format("\\u%04x", (int) c));
            } else {
                q.append(c);
            }
        }
        return q.append('"').toString();
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new TreeMap<String, String>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
