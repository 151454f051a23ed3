/*
 * Starts a loopback HTTP server for each test that challenges requests by path, then drives Auth
 * through getAuthString and checks that the server accepts the header it builds. The dialog
 * callback records each prompt in asked and returns the current answer, so tests can count dialogs
 * and make the dialog cancel by setting answer to null. logsOn is the shared path: a bare request
 * to get the challenge, a retry carrying the answer, then a header for a later URL built with no
 * new dialog. Proxy cases use the same server as the HTTP proxy, and it tells them apart by the
 * absolute request URI.
 */
package se.zenmelia.phantom.auth;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Auth against a server that checks each answer as RFC 7617 (Basic) and RFC 2617 (Digest) compute
 * it, with the user "user" and the password "pw".
 */
class AuthTest {

    HttpServer server;
    String base;
    final List<String[]> asked = new ArrayList<>();    // {host, scheme, realm, isProxy, user, password} of each dialog
    /**
     * Returned by every dialog call; a test sets it to null to act as a cancelled dialog.
     */
    String[] answer = {"user", "pw"};
    /**
     * Ignores secure and cert and returns the same array each time, so a later change to answer
     * affects only later dialogs.
     */
    final AuthCB dialog = (secure, isProxy, host, scheme, realm, cert, user, password) -> {
        asked.add(new String[] {host, scheme, realm, String.valueOf(isProxy), user, password});
        return answer;
    };
    final Auth auth = new Auth(dialog);

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the OS pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    // /basic asks for Basic, /digest and /sess for Digest (MD5, MD5-sess), /negotiate for another
    // scheme; a request through the proxy (its URI is absolute) is asked for a Digest proxy login.
    void handle(HttpExchange ex) throws IOException {
        String uri = ex.getRequestURI().toString();
        boolean proxy = ex.getRequestURI().isAbsolute();
        String path = ex.getRequestURI().getPath();
        // This local answer, the client's header, hides the answer field.
        String answer = ex.getRequestHeaders().getFirst(proxy ? "Proxy-Authorization" : "Authorization");
        String challenge;
        boolean ok;
        if (path.startsWith("/basic")) {
            challenge = "Basic realm=\"files\"";
            ok = answer != null && answer.regionMatches(true, 0, "Basic ", 0, 6)
                    && answer.substring(6).equals(Base64.getEncoder().encodeToString("user:pw".getBytes(UTF_8)));
        } else if (path.startsWith("/negotiate")) {
            challenge = "Negotiate";
            ok = false;
        } else {
            boolean sess = path.startsWith("/sess");
            // The realm holds a comma and a space, and the nonce name is capitalised, so the
            // answer passes only if the client keeps quoted commas and reads Nonce as n0.
            challenge = "Digest realm=\"r, 1\", Nonce=\"n0\", qop=\"auth,auth-int\", opaque=\"op\"" + (sess ? ", algorithm=MD5-sess" : "");
            ok = digestOk(answer, uri, sess);
        }
        if (!ok) {
            ex.getResponseHeaders().add(proxy ? "Proxy-Authenticate" : "WWW-Authenticate", challenge);
        }
        // Length -1 sends no body; a failed check gives 407 through the proxy and 401 otherwise.
        ex.sendResponseHeaders(ok ? 200 : proxy ? 407 : 401, -1);
        ex.close();
    }

    static boolean digestOk(String answer, String uri, boolean sess) {
        if (answer == null || !answer.regionMatches(true, 0, "Digest ", 0, 7)) {
            return false;
        }
        Map<String, String> p = new HashMap<>();
        // Takes both quoted and bare values: realm="r, 1" keeps its comma, and nc=00000001 is read
        // up to the next comma or space.
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(answer);
        while (m.find()) {
            p.put(m.group(1), (m.group(2) != null) ? m.group(2) : m.group(3));
        }
        // HA1 is MD5 of user, realm and password; with MD5-sess it is hashed again with the nonce
        // n0 and the client's cnonce.
        String ha1 = md5("user:r, 1:pw");
        if (sess) {
            ha1 = md5(ha1 + ":n0:" + p.get("cnonce"));
        }
        // Only qop auth is accepted even though auth-int is offered, so the body hash never enters
        // the expected response.
        String expected = md5(ha1 + ":n0:" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + md5("GET:" + uri));
        // A missing parameter maps to null, and each of these equals checks then fails.
        return uri.equals(p.get("uri")) && "r, 1".equals(p.get("realm")) && "op".equals(p.get("opaque"))
                && "auth".equals(p.get("qop")) && expected.equals(p.get("response"));
    }

    static String md5(String s) {
        try {
            // HexFormat.of() gives lowercase hex, the form the expected response is compared in.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    HttpURLConnection open(String path, String proxyHost, String header) throws IOException {
        URL url = new URL(base + path);
        // proxyHost only switches on proxy mode; the connection always goes to the test server,
        // and the name is passed only to Auth.
        HttpURLConnection c = (HttpURLConnection) ((proxyHost == null) ? url.openConnection()
                : url.openConnection(new Proxy(Proxy.Type.HTTP, server.getAddress())));
        if (header != null) {
            c.setRequestProperty((proxyHost == null) ? "Authorization" : "Proxy-Authorization", header);
        }
        return c;
    }

    // Answers the challenge of path; then the header for the next request to next, with no new dialog.
    void logsOn(String path, String next, String proxyHost) throws IOException {
        HttpURLConnection challenged = open(path, proxyHost, null);
        assertEquals((proxyHost == null) ? 401 : 407, challenged.getResponseCode());
        // The retry carries the header built from the challenged connection's response.
        assertEquals(200, open(path, proxyHost, auth.getAuthString("GET", challenged, proxyHost)).getResponseCode());
        // Built from the URL alone, so the login saved for the first path must cover next; asked
        // staying at one shows no dialog was shown.
        String again = auth.getAuthString("GET", new URL(base + next), proxyHost);
        assertEquals(200, open(next, proxyHost, again).getResponseCode());
        assertEquals(1, asked.size());
        if (again.startsWith("digest")) {
            // A second use of nonce n0 must carry nonce count 2.
            assertTrue(again.contains("nc=00000002"), again);
        }
    }

    @Test
    void digestLogsOnAndLaterRequestsNeedNoDialog() throws IOException {
        logsOn("/digest/client.pkg?x=1", "/digest/lib/a.jar", null);
        // Only host, scheme, realm and isProxy are compared, not the user and password at the end.
        assertEquals(List.of("127.0.0.1", "Digest", "r, 1", "false"), Arrays.asList(asked.get(0)).subList(0, 4));
    }

    @Test
    void md5SessDigestLogsOn() throws IOException {
        logsOn("/sess/client.pkg", "/sess/a.txt", null);
    }

    @Test
    void basicLogsOn() throws IOException {
        logsOn("/basic/client.pkg", "/basic/a.txt", null);
    }

    @Test
    void proxyAnswers407WithTheWholeUrlAsRequestUri() throws IOException {
        logsOn("/digest/client.pkg", "/digest/a.txt", "proxy.host");
        assertEquals(List.of("proxy.host", "Digest", "r, 1", "true"), Arrays.asList(asked.get(0)).subList(0, 4));
        // A login saved for the proxy gives no header for a direct request to the same URL.
        assertNull(auth.getAuthString("GET", new URL(base + "/digest/a.txt"), null));
    }

    @Test
    void cancelAndOtherSchemesGiveNoHeader() throws IOException {
        HttpURLConnection negotiate = open("/negotiate", null, null);
        assertEquals(401, negotiate.getResponseCode());
        // A Negotiate challenge yields no header and shows no dialog.
        assertNull(auth.getAuthString("GET", negotiate, null));
        assertTrue(asked.isEmpty());
        answer = null;
        HttpURLConnection digest = open("/digest/x", null, null);
        assertEquals(401, digest.getResponseCode());
        // With the dialog cancelled, neither the challenged connection nor the bare URL gets a
        // header, and nothing is saved.
        assertNull(auth.getAuthString("GET", digest, null));
        assertNull(auth.getAuthString("GET", new URL(base + "/digest/x"), null));
        assertNull(auth.getParams());
    }

    @Test
    void savedLoginFillsTheNextProcessDialog() throws IOException {
        assertNull(auth.getParams());
        // The password holds a space, a colon, a period and a comma.
        answer = new String[] {"user", "p w:.,"};
        HttpURLConnection c = open("/basic", null, null);
        c.getResponseCode();
        auth.getAuthString("GET", c, null);
        String params = auth.getParams();
        // The saved form must not show the user name or the space in plain text.
        assertFalse(params.contains("user") || params.contains(" "), params);

        answer = null;
        // This dialog returns null, yet asked.get(1) must show the saved user and password as the
        // values it was filled with.
        Auth next = new Auth(dialog);
        next.initParams(params);
        c = open("/basic", null, null);
        c.getResponseCode();
        next.getAuthString("GET", c, null);
        assertEquals(List.of("user", "p w:.,"), Arrays.asList(asked.get(1)).subList(4, 6));
    }
}
