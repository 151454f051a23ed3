package se.zenmelia.phantom.auth;

import java.util.Hashtable;
import java.util.Random;

/**
 * Digest Authorization Helper Class
 *
 * Encapsulates the information needed to create the "Authorization" or
 * "Proxy-Authorization" header fields to give in response to a "WWW-Authenticate"
 * or "Proxy-Authenticate" header field.
 *
 */
class DigestAuthenticator {

    /**
     * One shared generator seeded from the clock, used only to build client nonces.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    // parameters for digest construction (required)
    private String realm;
    private String nonce;
    private String username;
    private String password;

    // optional parameters
    private String cnonce;
    private String opaque;
    private boolean useQop;
    private boolean md5Session;

    // preemptive authentication flag
    private boolean preemptive;

    // variables for tracking the nonce count
    private int nonceCount = 1;
    private String lastNonce;

    // variable used for preemptive authentication
    private String basicAuth;
    private boolean authenticated;

    /**
     * Initializes the authenticator with the given credentials.
     *
     * @param useBasicPreemptive a <code>boolean</code> value
     * @param realm a <code>String</code> value
     * @param userName a <code>String</code> value
     * @param password a <code>String</code> value
     */
    DigestAuthenticator(boolean useBasicPreemptive, String realm, String userName, String password) {
        this.preemptive = useBasicPreemptive;
        this.realm = realm;
        this.username = userName;
        this.password = password;
    }

    /**
     * Return an appropriate Authorization header field as indicated by the
     * get username and password.
     *
     * @param method
     * @param uri the Request-URI
     * @param params Collection of pre-parsed parameters from the Authenticate header
     *
     * @return a string for use as the value of the "Authorization" or
     *    "Proxy-Authorization" header, or null if the challenge is not supported
     *
     */
    String authorize(String method, String uri, Hashtable<String, String> params) {
        // In preemptive mode the challenge is ignored and Basic credentials are sent; the header
        // is cached in basicAuth so reauthorize can resend it.
        if (this.preemptive) {
            this.basicAuth = "basic " + Auth.encodeBase64(this.username + ":" + this.password);
            return this.basicAuth;
        }
        if (!parseChallenge(uri, params)) {
            return null;
        }

        // The flag is set only after a challenge parses, so reauthorize returns null until a
        // digest challenge has been accepted.
        this.authenticated = true;
        return buildDigestHeader(method, uri);
    }

    /**
     * Return an appropriate Authorization header field as indicated by the
     * get username and password. Intended to be used on subsequent requests,
     * reusing the previously accepted challenge.
     *
     * @param method
     * @param uri the Request-URI
     *
     * @return a string for use as the value of the "Authorization" or
     *    "Proxy-Authorization" header
     *
     */
    String reauthorize(String method, String uri) {
        if (this.preemptive) {
            return this.basicAuth;
        }

        // A successful earlier challenge lets later requests build a fresh digest from the stored
        // nonce, opaque value and qop setting.
        if (this.authenticated) {
            return buildDigestHeader(method, uri);
        }

        return null;
    }

    private boolean parseChallenge(String uri, Hashtable<String, String> params) {

        // extract the nonce
        nonce = params.get("nonce");
        if (nonce == null || nonce.length() == 0) {
            return false;
        }

        // extract the opaque value if given (optional)
        opaque = params.get("opaque");

        // extract the algorithm (default is MD5)
        String algorithm = params.get("algorithm");
        // Reset on every challenge so that an earlier md5-sess setting does not carry over; a
        // missing algorithm means plain MD5.
        md5Session = false;
        if (algorithm != null) {
            md5Session = algorithm.equalsIgnoreCase("md5-sess");
            // Any algorithm other than MD5 or MD5-sess makes the whole challenge unsupported.
            if (!md5Session && !algorithm.equalsIgnoreCase("md5")) {
                return false;
            }
        }

        // extract the qop (optional)
        String qopList = params.get("qop");
        useQop = false;
        if (qopList != null) {
            // check if "auth" is present in the comma-seperated (lowercase) list
            qopList = "," + qopList.toLowerCase() + ",";
            if (qopList.indexOf(",auth,") < 0) {
                return false;
            }
            // remember that we should use qop
            this.useQop = true;
        }
        return true;
    }

    /**
     * Return an appropriate Authorization header field as indicated by the
     * given request, response, realm, get username and password.
     *
     * @param method the request method
     * @param uri the Request-URI
     * @return a string for use as the value of the "Authorization" or
     *    "Proxy-Authorization" header
     */
    private String buildDigestHeader(String method, String uri) {
        // A new cnonce is generated for each header whenever MD5-sess or qop needs one.
        if (md5Session || useQop) {
            this.cnonce = generateCnonce();
        }
        String a1 = username + ":" + realm + ":" + password;
        String responseStr = Auth.digestToHex(a1);
        // For MD5-sess A1 is H(user:realm:pass) followed by nonce and cnonce, and the session
        // key is its hash (RFC 2617, 3.2.2.2).
        if (md5Session) {
            responseStr = Auth.digestToHex(responseStr + ":" + nonce + ":" + cnonce);
        }

        String a2 = method + ":" + uri;
        String hex2 = Auth.digestToHex(a2);
        String nonceCountString = null;
        if (useQop) {
            // The count must be taken before the response hash because nc is part of the hashed
            // string and is also sent in the header.
            nonceCountString = nextNonceCount(nonce);
            a1 = responseStr + ":" + nonce + ":" + nonceCountString + ":"
                    + cnonce + ":auth:" + hex2;
        } else {
            a1 = responseStr + ":" + nonce + ":" + hex2;
        }
        responseStr = Auth.digestToHex(a1);

        // the combined information
        String digestResponse = "digest username=\"" + username + "\", realm=\"" + realm
                + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\""
                + responseStr + "\"";
        if (useQop) {
            digestResponse += ", qop=auth, nc=" + nonceCountString + ", cnonce=\""
                    + cnonce + '"';
        }
        if (opaque != null) {
            digestResponse += ", opaque=\"" + opaque + '"';
        }
        return digestResponse;
    }

    private String generateCnonce() {
        // A random long combined with the current time and then hashed, which gives a hex string
        // of fixed form.
        return Auth.digestToHex(random.nextLong() + ":" + System.currentTimeMillis());
    }

    private String nextNonceCount(String nonce) {
        // The count goes up only while the server keeps the same nonce. A new nonce sets it back
        // to 1, and the comparison ignores case.
        if (this.lastNonce != null && nonce.equalsIgnoreCase(this.lastNonce)) {
            nonceCount++;
        } else {
            nonceCount = 1;
        }
        lastNonce = nonce;
        return Auth.toHex(nonceCount);
    }
}
