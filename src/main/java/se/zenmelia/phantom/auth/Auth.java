package se.zenmelia.phantom.auth;

import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * Logs on to file servers and proxies with Basic or Digest authentication. One authenticator and
 * the last login are kept for each host, so later requests are authorized without a new prompt.
 */
public class Auth {

    /**
     * Each constructor call replaces this, so getAuth returns the newest Auth, or null before the
     * first is made.
     */
    private static Auth lastCreated;

    private final AuthCB cb;
    private final Hashtable<String, DigestAuthenticator> authenticators = new Hashtable<String, DigestAuthenticator>();
    private final Hashtable<String, String[]> logins = new Hashtable<String, String[]>();   // {user, password}

    public Auth(AuthCB cb) {
        this.cb = cb;
        lastCreated = this;
    }

    /**
     * @return the instance created last
     */
    public static Auth getAuth() {
        return lastCreated;
    }

    /**
     * @return the password of the client certificate file, or null if the user cancels
     */
    public String getCertPW(String certFileName) {
        // Host and scheme are null, so the callback knows a certificate password is asked for.
        // Only the password part of the answer is used.
        String[] login = cb.getAuth(false, false, null, null, null, certFileName, null, null);
        return (login == null) ? null : login[1];
    }

    /**
     * Answers the challenge of a 401 response (proxyHost null) or of a 407 response from the proxy
     * proxyHost, asking the user for the login.
     *
     * @return the value of the "Authorization" or "Proxy-Authorization" header, or null if the
     *    scheme is not supported or the user cancels
     */
    public String getAuthString(String method, URLConnection cnct, String proxyHost) {
        String challenge = cnct.getHeaderField((proxyHost == null) ? "WWW-Authenticate" : "Proxy-Authenticate");
        if (challenge == null) {
            return null;
        }
        challenge = challenge.trim();
        // The scheme is the first token. A challenge with no space carries no parameters.
        int sp = challenge.indexOf(' ');
        String scheme = (sp < 0) ? challenge : challenge.substring(0, sp);
        boolean isBasic = scheme.equalsIgnoreCase("basic");
        if (!isBasic && !scheme.equalsIgnoreCase("digest")) {
            return null;
        }
        Hashtable<String, String> params = parseParams((sp < 0) ? "" : challenge.substring(sp + 1));
        URL url = cnct.getURL();
        String host = (proxyHost != null) ? proxyHost : url.getHost();
        // The previous login for this host, if any, fills in the dialog.
        String[] last = logins.get(host);
        String[] login = cb.getAuth(url.getProtocol().equalsIgnoreCase("https"), proxyHost != null, host,
                scheme, params.get("realm"), null,
                (last == null) ? null : last[0], (last == null) ? null : last[1]);
        if (login == null) {
            return null;
        }
        // Kept only once the user answers, replacing any earlier login for the host. getParams
        // needs user and password to be non-null.
        logins.put(host, login);
        DigestAuthenticator authenticator = new DigestAuthenticator(isBasic, params.get("realm"), login[0], login[1]);
        // Keyed like the lookup in the other getAuthString, by proxy host when given, else the
        // URL's host.
        authenticators.put(host, authenticator);
        return authenticator.authorize(method, requestUri(url, proxyHost), params);
    }

    /**
     * @return the header value for a request to url from the login given earlier to proxyHost
     *    (when given) or to the URL's host, or null if there was none
     */
    public String getAuthString(String method, URL url, String proxyHost) {
        DigestAuthenticator authenticator = authenticators.get((proxyHost != null) ? proxyHost : url.getHost());
        return (authenticator == null) ? null : authenticator.reauthorize(method, requestUri(url, proxyHost));
    }

    /**
     * @return the known logins as one token for a "-X" argument, or null if none is known
     */
    public String getParams() {
        if (logins.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> e : logins.entrySet()) {
            // Three fields per login, each in URL-safe Base64 without padding, which never
            // contains '.'. Example: host "h", user "u", password "p" gives "aA.dQ.cA".
            for (String s : new String[] {e.getKey(), e.getValue()[0], e.getValue()[1]}) {
                if (sb.length() > 0) {
                    sb.append('.');
                }
                sb.append(Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8)));
            }
        }
        return sb.toString();
    }

    /**
     * Reads back the logins of a token made by getParams. A host already known keeps its login, so
     * the first of several "-X" arguments, the newest, wins.
     */
    public void initParams(String params) {
        String[] f = params.split("\\.");
        // A trailing group of fewer than three fields is ignored.
        for (int i = 0; i + 2 < f.length; i += 3) {
            logins.putIfAbsent(decode(f[i]), new String[] {decode(f[i + 1]), decode(f[i + 2])});
        }
    }

    private static String decode(String s) {
        return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
    }

    // The Request-URI of the request line: the whole URL for a request sent through the HTTP
    // proxy, else the path and query.
    private static String requestUri(URL url, String proxyHost) {
        // Only plain HTTP through a proxy names the whole URL; HTTPS through a proxy uses the
        // path.
        if (proxyHost != null && url.getProtocol().equalsIgnoreCase("http")) {
            return url.toExternalForm();
        }
        // getFile includes the query, so "/a?b=1" stays whole.
        return url.getFile().isEmpty() ? "/" : url.getFile();
    }

    // Parses the name=value and name="quoted, value" parameters of a challenge; names in lower case.
    private static Hashtable<String, String> parseParams(String s) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        int i = 0;
        int eq;
        // An '=' at position 0, or no '=' at all, ends parsing.
        while ((eq = s.indexOf('=', i)) > 0) {
            String name = s.substring(i, eq).trim().toLowerCase(Locale.ROOT);
            StringBuilder value = new StringBuilder();
            i = eq + 1;
            while (i < s.length() && s.charAt(i) == ' ') {
                i++;
            }
            boolean quoted = i < s.length() && s.charAt(i) == '"';
            if (quoted) {
                // A backslash takes the next character literally.
                for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
                    if (s.charAt(i) == '\\' && i + 1 < s.length()) {
                        i++;
                    }
                    value.append(s.charAt(i));
                }
            }
            // Searched from after the closing quote, so commas inside quotes do not split.
            // Example: realm="a, b", nonce=x gives realm "a, b" and nonce "x".
            int comma = s.indexOf(',', i);
            if (!quoted) {
                value.append(s.substring(i, (comma < 0) ? s.length() : comma).trim());
            }
            // For a repeated name, the last value wins.
            params.put(name, value.toString());
            if (comma < 0) {
                break;
            }
            i = comma + 1;
        }
        return params;
    }

    static String encodeBase64(String s) {
        // Characters outside Latin-1 become '?'.
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    static String digestToHex(String s) {
        try {
            // 32 lowercase hex digits.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String toHex(int i) {
        // Eight lowercase hex digits, zero-padded. Example: 1 gives "00000001" and -1 gives
        // "ffffffff".
        return String.format("%08x", i);
    }
}
