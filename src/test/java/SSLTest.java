/*
 * Checks how NetPhantomStarterSSL decides trust and picks client certificates, mostly by calling
 * it in this JVM and sometimes by running the starter as a child process through StarterTest's
 * helpers. The keys are made once per class into a shared temporary folder. Any dialog the starter
 * opens here is closed by a background thread, which records each window it closes, so the number
 * of prompts shown can be asserted. Certificate password prompts are answered through an Auth
 * callback. Tests that change user.home or the CA store property put them back in finally blocks.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import se.zenmelia.phantom.auth.Auth;

/**
 * NetPhantomStarterSSL's trust rules and client certificates, with keys that keytool makes:
 * named.p12 (CN=a.example.org, DNS name *.example.com, IP name 127.0.0.1), cn.p12
 * (CN=host.example.org, no alternative names) and chain.p12 (below), all with the password "secret".
 */
class SSLTest {

    @TempDir
    static Path keys;
    /**
     * A set, so a window that is still showing on a later 100 ms pass is counted only once. It is
     * concurrent because the closer thread adds to it while the test thread reads its size.
     */
    final Set<Window> closed = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so that the closer thread sees the false written by stopClosing and leaves its
     * loop.
     */
    volatile boolean closing;

    @BeforeAll
    static void makeKeys() throws Exception {
        keytool("named.p12", "CN=a.example.org", "-ext", "san=dns:*.example.com,ip:127.0.0.1");
        keytool("cn.p12", "CN=host.example.org");
        // A CA, an ordinary certificate it issued, and two leaves: one issued by the CA, one by
        // the ordinary certificate. The later -alias wins over the helper's.
        keytool("chain.p12", "CN=ca", "-alias", "ca", "-ext", "bc:c");
        // Each -signer must name an alias that already exists in chain.p12. The order is therefore
        // ca, then ee, then bad, which is signed by ee.
        keytool("chain.p12", "CN=ee", "-alias", "ee", "-signer", "ca");
        keytool("chain.p12", "CN=good.example.org", "-alias", "good", "-signer", "ca");
        keytool("chain.p12", "CN=bad.example.org", "-alias", "bad", "-signer", "ee");
    }

    /**
     * Runs the JDK's own keytool. The store password, the default alias "k", an EC key and a
     * two-day validity are fixed, and inheritIO sends keytool's output to the test log.
     */
    static void keytool(String file, String dname, String... ext) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keys.resolve(file).toString(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", "k", "-keyalg", "EC", "-validity", "2", "-dname", dname));
        // The extra options go after the defaults, which is why an -alias here replaces "k".
        cmd.addAll(List.of(ext));
        // Any non-zero exit from keytool, for example a -signer alias that is not there yet, fails
        // makeKeys and so the whole class.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    static KeyStore store(String file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys.resolve(file))) {
            ks.load(in, "secret".toCharArray());
        }
        return ks;
    }

    static X509Certificate cert(String file) throws Exception {
        // Only named.p12 and cn.p12 keep the default alias, so this works only for those two
        // files.
        return (X509Certificate) store(file).getCertificate("k");
    }

    // A TLS context with the key of keyFile that trusts the certificate of trustFile, if given.
    static SSLContext context(String keyFile, String trustFile) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store(keyFile), "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // A null store makes the factory use the JDK's default trust store. That matters only when
        // this side checks a peer, as the client-auth server does.
        tmf.init((trustFile == null) ? null : store(trustFile));
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ssl;
    }

    // The folder under which the starter keeps cacerts and clientcerts for the home given.
    static Path privateDir(Path home) throws Exception {
        // createDirectories does not fail on folders that already exist, so accept and the
        // client-certificate test can both call this for the same home.
        return Files.createDirectories(home.resolve(System.getProperty("user.name")).resolve(".NetPhantom6"));
    }

    static void accept(Path home, String file) throws Exception {
        Path cacerts = Files.createDirectories(privateDir(home).resolve("cacerts"));
        // The DER bytes of the certificate, in the name that an earlier acceptance by the user
        // would have left.
        Files.write(cacerts.resolve("accept_1.cer"), cert(file).getEncoded());
    }

    // Closes each window that shows, as the user closing it would; closed counts them.
    void closeWindows() {
        // Set before the thread starts, so the loop's first check passes.
        closing = true;
        Thread closer = new Thread(() -> {
            while (closing) {
                // Only windows of this JVM are listed. Dialogs of a starter run as a child process
                // are never closed here.
                for (Window w : Window.getWindows()) {
                    if (w.isShowing()) {
                        closed.add(w);
                        // The same event a click on the close box sends. The tests count it as the
                        // user declining.
                        w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon thread, so a closer that has not yet seen closing go false cannot keep the test
        // JVM running.
        closer.setDaemon(true);
        closer.start();
    }

    @AfterEach
    void stopClosing() {
        // The closer leaves at its next check, at most about 100 ms later.
        closing = false;
    }

    @Test
    void savedCertificateIsTrustedAtTheNextStart(@TempDir Path home) throws Exception {
        accept(home, "named.p12");
        StarterTest.FileServer fs = new StarterTest.FileServer(context("named.p12", null));
        fs.publish(StarterTest.CLIENT, "cls/EchoClient.class", StarterTest.ECHO_CLIENT);
        Path work = Files.createDirectory(home.resolve("work"));
        StarterTest.names(work, fs.url());
        // user.home points the child at the accepted certificate, and no window closer reaches
        // that process. Reaching echo:null therefore means the server's certificate was trusted
        // with no prompt.
        try (StarterTest.Starter st = new StarterTest.Starter(work, "-Duser.home=" + home,
                "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED", "NetPhantomStarterSSL")) {
            assertTrue(st.end(0).contains("echo:null"));
        } finally {
            // This server is not in StarterTest's running list, so it has to be stopped here.
            fs.server.stop(0);
        }
    }

    @Test
    void rejectedCertificateIsRefusedAgainWithoutAsking() throws Exception {
        NetPhantomStarterSSL starter = new NetPhantomStarterSSL();
        X509Certificate[] chain = {cert("cn.p12")};
        closeWindows();
        assertThrows(CertificateException.class, () -> starter.checkServerTrusted(chain, "EC"));
        assertThrows(CertificateException.class, () -> starter.checkServerTrusted(chain, "EC"));
        // One window across two rejections: the first call asked and the second refused at once.
        assertEquals(1, closed.size());
    }

    @Test
    void hostNameMatchesDnsAndIpNamesElseTheCommonName() throws Exception {
        NetPhantomStarterSSL starter = new NetPhantomStarterSSL();
        SSLSession named = session(cert("named.p12"));
        SSLSession cnOnly = session(cert("cn.p12"));
        // The single wildcard label of *.example.com matches x.example.com, in any letter case,
        // but not a.b.example.com or the bare example.com.
        assertTrue(starter.verify("x.example.com", named));
        assertTrue(starter.verify("X.Example.COM", named));
        assertTrue(starter.verify("127.0.0.1", named));
        assertFalse(starter.verify("a.b.example.com", named));
        assertFalse(starter.verify("example.com", named));
        // The CN is ignored when the certificate has alternative names. With none, as in cn.p12,
        // the CN is matched instead.
        assertFalse(starter.verify("a.example.org", named));
        assertTrue(starter.verify("host.example.org", cnOnly));
        assertFalse(starter.verify("other.example.org", cnOnly));
    }

    static SSLSession session(Certificate... chain) {
        // Only getPeerCertificates is answered. Any other method returns null, and one with a
        // primitive return type would throw when unboxed, so verify has to need nothing else from
        // the session.
        return (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[] {SSLSession.class},
                (proxy, method, args) -> method.getName().equals("getPeerCertificates") ? chain : null);
    }

    @Test
    void onlyAnAcceptedLeafIsTrustedAndSkipsTheHostCheck(@TempDir Path home) throws Exception {
        accept(home, "named.p12");
        X509Certificate named = cert("named.p12");
        X509Certificate cn = cert("cn.p12");
        String userHome = System.getProperty("user.home");
        // The starter finds its private folder through user.home. This JVM-wide property is
        // restored afterwards because later tests read it.
        System.setProperty("user.home", home.toString());
        try {
            NetPhantomStarterSSL starter = new NetPhantomStarterSSL();
            assertTrue(starter.initSSL());
            closeWindows();
            starter.checkServerTrusted(new X509Certificate[] {named}, "EC");
            assertTrue(starter.verify("other.example.net", session(named)));
            // The accepted certificate alone passes both the chain check and a host it does not
            // name, without a prompt.
            assertEquals(0, closed.size());
            // The accepted certificate listed behind another one trusts neither chain nor host.
            assertFalse(starter.verify("other.example.net", session(cn, named)));
            assertThrows(CertificateException.class, () -> starter.checkServerTrusted(new X509Certificate[] {cn, named}, "EC"));
            assertEquals(1, closed.size());
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void chainsFromTheCaStoreAreTrustedOnlyThroughCaSigners() throws Exception {
        KeyStore chains = store("chain.p12");
        // load(null, null) makes an empty JKS store, into which only the CA certificate goes.
        KeyStore cacerts = KeyStore.getInstance("JKS");
        cacerts.load(null, null);
        cacerts.setCertificateEntry("ca", chains.getCertificate("ca"));
        Path file = keys.resolve("cacerts.jks");
        try (OutputStream out = Files.newOutputStream(file)) {
            cacerts.store(out, "secret".toCharArray());
        }
        // The CA store is taken from this property. It is cleared afterwards so that later tests
        // see no CA store.
        System.setProperty("deployment.system.security.cacerts", file.toString());
        try {
            NetPhantomStarterSSL starter = new NetPhantomStarterSSL();
            closeWindows();
            // good's chain is good then ca, and it passes silently. bad's chain is bad, ee, ca,
            // where ee has no CA basic constraint.
            starter.checkServerTrusted(chain(chains, "good"), "EC");
            assertEquals(0, closed.size());
            // A leaf issued by an ordinary certificate of that CA is shown to the user, who says No.
            assertThrows(CertificateException.class, () -> starter.checkServerTrusted(chain(chains, "bad"), "EC"));
            assertEquals(1, closed.size());
        } finally {
            System.clearProperty("deployment.system.security.cacerts");
        }
    }

    static X509Certificate[] chain(KeyStore ks, String alias) throws Exception {
        Certificate[] chain = ks.getCertificateChain(alias);
        // The stored chain runs from the leaf to the root. It is copied into an X509Certificate[]
        // because checkServerTrusted takes that array type.
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    @Test
    void clientCertificatesAreEachAskedForAndGoToTheServer(@TempDir Path home) throws Exception {
        // Three copies of cn.p12, which is the only certificate the server trusts. Whichever file
        // is finally unlocked, the handshake can then succeed.
        Path clientcerts = Files.createDirectories(privateDir(home).resolve("clientcerts"));
        for (String name : new String[] {"a.p12", "b.p12", "c.p12"}) {
            Files.copy(keys.resolve("cn.p12"), clientcerts.resolve(name));
        }
        accept(home, "named.p12");
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context("named.p12", "cn.p12")) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            NetPhantomStarterSSL starter = new NetPhantomStarterSSL();
            // Cancel for the first file, three wrong passwords for the second, the right one for the third.
            List<String> asked = new ArrayList<>();
            // The constructor makes this the instance Auth.getAuth returns. Certificate password
            // prompts arrive as the file argument, and only login[1] is used.
            new Auth((secure, isProxy, host, scheme, realm, file, user, password) -> {
                asked.add(file);
                // Sizes after each add: 1 returns null (cancel), 2 to 4 return "wrong", and 5
                // returns "secret".
                return (asked.size() == 1) ? null : new String[] {null, (asked.size() < 5) ? "wrong" : "secret"};
            });
            closeWindows();
            assertTrue(starter.initSSL());
            assertEquals(5, asked.size(), asked::toString);
            // Calls two to four all name the same file, so a wrong password asks again for that
            // file.
            assertEquals(Set.of(asked.get(1)), new HashSet<>(asked.subList(1, 4)));
            // The files of calls one, two and five differ, so each of the three files was asked
            // for.
            assertEquals(3, new HashSet<>(List.of(asked.get(0), asked.get(1), asked.get(4))).size(), asked::toString);
            assertEquals(3, closed.size());
            // A plain connection with no context of its own. A 200 shows that initSSL set the
            // default context and that the unlocked key went to the server, which requires a
            // client certificate.
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/").openConnection();
            assertEquals(200, c.getResponseCode());
        } finally {
            System.setProperty("user.home", userHome);
            server.stop(0);
        }
    }
}
