package se.zenmelia.phantom.auth;

/**
 * Asks the user for a login or a certificate password.
 */
public interface AuthCB {

    /**
     * @param host the server or proxy asking for a login, or null when the password of the
     *   client certificate file certFileName is asked for
     * @return {user, password}, or null when the user cancels
     */
    String[] getAuth(boolean isSecureProtocol, boolean isProxy, String host, String scheme,
                     String realm, String certFileName, String predefUserName, String predefPassword);
}
