import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import se.zenmelia.phantom.auth.Auth;

/**
 * Runs the starter as its users do: a new process in an empty folder, under the display, against
 * a file server on loopback.
 */
class StarterTest {

    /**
     * Absolute, because each child JVM runs in a different working folder.
     */
    static final String CLASSES = Paths.get("target/classes").toAbsolutePath().toString();
    /**
     * classPath is relative to the starter's folder, and publish puts the echo class under cls.
     */
    static final String CLIENT = "programClassName=EchoClient\nclassPath=cls";
    /**
     * read turns the IOException into an unchecked one, since a static initializer cannot throw a
     * checked exception.
     */
    static final byte[] ECHO_CLIENT = read(Paths.get("target/test-classes/EchoClient.class"));

    @TempDir
    Path dir;
    final List<AutoCloseable> running = new ArrayList<>();

    @AfterEach
    void stop() throws Exception {
        // Everything made through server() and start() is closed here, in the order it was added.
        for (AutoCloseable c : running) {
            c.close();
        }
    }

    @Test
    void firstStartAsksForTheServerDownloadsAndStartsTheChosenApp() throws Exception {
        FileServer fs = server(null);
        // applications.pkg is placed in the map directly after publish, so it is served but not
        // counted in file.count, which stays at 2.
        fs.publish("", "cls/EchoClient.class", ECHO_CLIENT, "data/info.txt", "info");
        fs.files.put("applications.pkg", ("programClassName=EchoClient\nclassPath=cls\napps=one,two\n"
                + "one.text=One\ntwo.text=Two\ntwo.jvmParams=-Decho=two\n"
                + "two.pgmarg.1=@**SERVERNAME@:@**SERVERPORT@\ntwo.pgmarg.2=@**PROTOCOL@/@**PROXY@\n").getBytes(UTF_8));
        Starter st = start(dir, "NetPhantomStarter");
        st.await("Creating local package file client.pkg.");
        // The host and port are typed without the scheme. The ':' comes out as Shift plus
        // semicolon in type.
        type(fs.url().substring("http://".length()) + "\n");
        st.await("Downloading: data/info.txt");
        st.await("Downloading: cls/EchoClient.class");
        type("\u2193\n");
        String out = st.end(0);
        assertTrue(out.contains("arg:" + fs.url().substring(7) + "\narg:http/\necho:two"), out);
        assertEquals("info", Files.readString(dir.resolve("data/info.txt")));
        String pkg = Files.readString(dir.resolve("client.pkg"));
        // The fileServer value is written with ':' escaped as "\:", the way java.util.Properties
        // stores it.
        assertTrue(pkg.contains("fileServer=" + fs.url().replace(":", "\\:")), pkg);
        assertTrue(pkg.contains("file.count=2"), pkg);
        // A file entry is size, Arrays.hashCode of the bytes and name: "info" is 4 bytes.
        assertTrue(pkg.contains("=4," + Arrays.hashCode("info".getBytes(UTF_8)) + ",data/info.txt"), pkg);
    }

    @Test
    void updateStartFetchesOnlyChangedFilesAndDeletesDroppedOnes() throws Exception {
        FileServer fs = server(null);
        fs.publish(CLIENT, "cls/EchoClient.class", ECHO_CLIENT, "a.txt", "one", "b.txt", "two");
        names(dir, fs.url());
        start(dir, "NetPhantomStarter").end(0);
        // publish does not remove old map entries, so b.txt is still served but no longer listed,
        // and cls/EchoClient.class keeps the same size and hash.
        fs.publish(CLIENT, "cls/EchoClient.class", ECHO_CLIENT, "a.txt", "three");
        fs.requests.clear();
        assertTrue(start(dir, "NetPhantomStarter").end(0).contains("echo:null"));
        // Only the package file and the changed a.txt are fetched, while the unchanged class is
        // kept.
        assertEquals(List.of("200 /client.pkg", "200 /a.txt"), fs.requests);
        assertEquals("three", Files.readString(dir.resolve("a.txt")));
        assertFalse(Files.exists(dir.resolve("b.txt")));
    }

    @Test
    void deadServerFallsBackToTheNextAndRedirectionMovesOn() throws Exception {
        FileServer target = server(null);
        target.publish(CLIENT, "cls/EchoClient.class", ECHO_CLIENT);
        FileServer redirector = server(null);
        redirector.publish("redirection=" + target.url());
        int dead;
        // The socket is closed before the starter runs, so the port most likely refuses
        // connections when the starter tries it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            dead = s.getLocalPort();
        }
        // Two servers, separated by a comma and tried in order. The redirector's client.pkg holds
        // only a redirection line.
        names(dir, "http://127.0.0.1:" + dead + "," + redirector.url());
        String out = start(dir, "NetPhantomStarter").end(0);
        assertTrue(out.contains("trying next server"), out);
        assertTrue(out.contains("Redirection of package file to " + target.url()), out);
        assertTrue(target.requests.contains("200 /cls/EchoClient.class"));
        assertTrue(out.contains("echo:null"), out);
    }

    @Test
    void commandLineOverridesTheClientAndAMissingValuePrintsTheSyntax() throws Exception {
        FileServer fs = server(null);
        fs.publish("programClassName=Missing\nclassPath=nowhere", "cls/EchoClient.class", ECHO_CLIENT);
        names(dir, fs.url());
        // The package names a class and class path that do not exist, so the starter can reach
        // EchoClient only through -cp and -c. -a x @**PROTOCOL@ gives the two arguments x and
        // http.
        String out = start(dir, "NetPhantomStarter", "-cp", "cls", "-c", "EchoClient", "-j", "-Decho=j",
                "-a", "x", "@**PROTOCOL@").end(0);
        assertTrue(out.contains("arg:x\narg:http\necho:j"), out);
        // A client that fills its error pipe before it writes its output still ends.
        assertTrue(start(dir, "NetPhantomStarter", "-cp", "cls", "-c", "EchoClient", "-j", "-Decho=err").end(0).contains("echo:err"));
        // -c with no value. The process is not waited for and is killed after the test.
        start(dir, "NetPhantomStarter", "-c").await("Syntax: java NetPhantomStarter");
    }

    @Test
    void savedProxyLoginFillsTheDialogAndIsHandedToTheClient() throws Exception {
        FileServer fs = server(null);
        // Every request without this Basic login now gets a 407.
        fs.proxyLogin = "demo:pw";
        fs.publish(CLIENT, "cls/EchoClient.class", ECHO_CLIENT, "a.txt", "one");
        // The saved login, as an earlier starter hands it on after the user logged on to the proxy.
        Auth auth = new Auth((secure, isProxy, host, scheme, realm, cert, user, password) -> new String[] {"demo", "pw"});
        // The same server acts as the proxy: the request carries an absolute URI, and the handler
        // still serves by path.
        URLConnection cnct = new URL(fs.url() + "/client.pkg").openConnection(new Proxy(Proxy.Type.HTTP, fs.server.getAddress()));
        cnct.connect();
        auth.getAuthString("GET", cnct, "127.0.0.1");
        // The "proxy:host:port" prefix is followed by the server URL.
        names(dir, "proxy:127.0.0.1:" + fs.server.getAddress().getPort() + " " + fs.url());
        fs.requests.clear();
        // An empty nonProxyHosts stops the JVM from bypassing the proxy for loopback addresses.
        // The whole -X token is one argument.
        Starter st = start(dir, "-Dhttp.nonProxyHosts=", "NetPhantomStarter", "-X" + auth.getParams());
        // Enter is pressed at most 10 times, each after type's 2 s pause, until downloading starts
        // or the process ends.
        for (int i = 0; i < 10 && st.process.isAlive() && st.out.indexOf("Downloading") < 0; i++) {
            type("\n");    // OK in the login dialog, filled in from -X
        }
        String out = st.end(0);
        assertTrue(out.contains("arg:-X"), out);
        // Only the first request may meet the proxy challenge. Later requests must carry the
        // login, and every URI must be absolute, that is, sent through the proxy.
        assertEquals(1, fs.requests.stream().filter(r -> r.startsWith("407 ")).count(), fs.requests::toString);
        assertTrue(fs.requests.stream().allMatch(r -> r.contains(" http://")), fs.requests::toString);
    }

    @Test
    void appNeedingAnotherJavaIsRefused() throws Exception {
        FileServer fs = server(null);
        fs.publish("");
        // "1.4*" is version 1.4 followed by anything, which the running JVM does not match.
        fs.files.put("applications.pkg", (CLIENT + "\napps=old\nold.text=Old\nold.javaVersion=1.4*").getBytes(UTF_8));
        names(dir, fs.url());
        start(dir, "NetPhantomStarter").await("requires the current Java version");
    }

    @Test
    void newerStarterClassesRestartTheStarterAndAreNeverDeleted() throws Exception {
        FileServer fs = server(null);
        String auth = "se/zenmelia/phantom/auth/Auth.class";
        // The starter's own Auth class is published under its package path inside the package.
        fs.publish(CLIENT, "cls/EchoClient.class", ECHO_CLIENT, auth, read(Paths.get(CLASSES, auth)));
        names(dir, fs.url());
        // The first starter is expected to exit with 1, yet the restarted starter's client output
        // still shows up in the same output.
        String out = start(dir, "NetPhantomStarter").end(1);
        assertTrue(out.contains("updated, restarting..."), out);
        assertTrue(out.contains("echo:null"), out);
        fs.publish(CLIENT, "cls/EchoClient.class", ECHO_CLIENT);
        // Auth.class is now absent from the list, but unlike b.txt in the update test it must
        // stay.
        start(dir, "NetPhantomStarter").end(0);
        assertTrue(Files.exists(dir.resolve(auth)));
    }

    @Test
    void badPackagesServerErrorsAndCancelAreShown() throws Exception {
        FileServer fs = server(null);
        // Only the last case downloads a.txt. For the others the package fails before any file is
        // fetched.
        fs.codes.put("a.txt", 403);
        String[][] cases = {
            {"file.count=x", "Invalid entry \"file.count\" in the package file"},
            {"file.count=1", "Item 'file.1' not found in the package definition."},
            {"file.count=1\nfile.1=1,1,../outside.txt", "has an invalid file name in the package definition (../outside.txt)"},
            {null, "Error downloading file a.txt: java.io.IOException: Server returned HTTP response: Forbidden"},
        };
        for (int i = 0; i < cases.length; i++) {
            // Each case gets a fresh folder, dir/caseN, so ../outside.txt would land at
            // dir/outside.txt, which the check after the loop looks for.
            Path folder = Files.createDirectory(dir.resolve("case" + i));
            // null marks the download-error case, which publishes a normal package.
            if (cases[i][0] == null) {
                fs.publish(CLIENT, "a.txt", "x");
            } else {
                fs.files.put("client.pkg", cases[i][0].getBytes(UTF_8));
            }
            names(folder, fs.url());
            // These processes are not waited for and are killed after the test.
            start(folder, "NetPhantomStarter").await(cases[i][1]);
        }
        assertFalse(Files.exists(dir.resolve("outside.txt")));

        Starter st = start(Files.createDirectory(dir.resolve("cancel")), "NetPhantomStarter");
        st.await("Creating local package file");
        // Esc dismisses the first dialog, and the starter is expected to exit with 1.
        type("\u001b");
        assertTrue(st.end(1).contains("NetPhantom Starter operation was cancelled by user"));
    }

    static byte[] read(Path p) {
        try {
            return Files.readAllBytes(p);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    FileServer server(SSLContext ssl) throws IOException {
        FileServer fs = new FileServer(ssl);
        // Registered so the server is stopped even when an assertion fails.
        running.add(() -> fs.server.stop(0));
        return fs;
    }

    // Writes a client.pkg that names the file server, as one written by an earlier start does.
    static void names(Path folder, String fileServer) throws IOException {
        // Only the fileServer line is written, which is enough for the starter to skip asking for
        // a server.
        Files.writeString(folder.resolve("client.pkg"), "fileServer=" + fileServer + "\n");
    }

    // Starts java -cp target/classes with the arguments given, in the folder given.
    Starter start(Path folder, String... command) throws IOException {
        Starter st = new Starter(folder, command);
        running.add(st);
        return st;
    }

    // Types keys into the window that has the focus: '\n' Enter, '\t' Tab, '\u001b' Esc, '\u2193' Down.
    static void type(String keys) throws Exception {
        // This is a fixed wait with no check that the window is really there.
        Thread.sleep(2000);    // lets the window or dialog show first
        Robot robot = new Robot();
        robot.setAutoDelay(30);
        for (char c : keys.toCharArray()) {
            // 27 is Esc. Characters without a mapping here use the key code of their own
            // character, which is never pressed with Shift.
            int code = (c == ':') ? KeyEvent.VK_SEMICOLON : (c == '\n') ? KeyEvent.VK_ENTER : (c == '\t') ? KeyEvent.VK_TAB
                    : (c == 27) ? KeyEvent.VK_ESCAPE : (c == '\u2193') ? KeyEvent.VK_DOWN : KeyEvent.getExtendedKeyCodeForChar(c);
            if (c == ':') {
                robot.keyPress(KeyEvent.VK_SHIFT);
            }
            robot.keyPress(code);
            robot.keyRelease(code);
            if (c == ':') {
                robot.keyRelease(KeyEvent.VK_SHIFT);
            }
        }
    }

    /** Serves the files of a package and records each request as "code URI". */
    static class FileServer implements HttpHandler {
        final HttpServer server;
        /**
         * Keys are paths without the leading slash.
         */
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /**
         * A code here applies only to files that exist, because a missing file always gets 404.
         */
        final Map<String, Integer> codes = new ConcurrentHashMap<>();
        /**
         * Synchronized because the handler adds from server threads while tests read the list.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<>());
        String proxyLogin;    // when set, each request needs this Basic proxy login

        FileServer(SSLContext ssl) throws IOException {
            // Port 0 lets the system pick a free port, which url() then reads back.
            InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
            if (ssl == null) {
                server = HttpServer.create(address, 0);
            } else {
                HttpsServer https = HttpsServer.create(address, 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server = https;
            }
            server.createContext("/", this);
            server.start();
        }

        String url() {
            return ((server instanceof HttpsServer) ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
        }

        // Serves a client.pkg with the properties given and the files given as name, content pairs.
        void publish(String props, Object... nameAndData) {
            // Each name and data pair becomes "file.N=size,Arrays.hashCode,name", with N counted
            // from 1. For example "a.txt","one" gives file.1=3,hash,a.txt.
            StringBuilder pkg = new StringBuilder(props).append("\nfile.count=").append(nameAndData.length / 2);
            for (int i = 0; i < nameAndData.length; i += 2) {
                // A String value is taken as UTF-8. Any other value must be a byte[].
                byte[] data = (nameAndData[i + 1] instanceof String) ? ((String) nameAndData[i + 1]).getBytes(UTF_8) : (byte[]) nameAndData[i + 1];
                files.put((String) nameAndData[i], data);
                pkg.append("\nfile.").append(i / 2 + 1).append('=').append(data.length).append(',')
                        .append(Arrays.hashCode(data)).append(',').append(nameAndData[i]);
            }
            // Written last and replacing any earlier client.pkg. Other old entries stay in the
            // map.
            files.put("client.pkg", pkg.toString().getBytes(UTF_8));
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            // getPath holds only the path even for an absolute proxy URI, so proxy requests find
            // the same files.
            String name = ex.getRequestURI().getPath().substring(1);
            byte[] data = files.get(name);
            int code = (data == null) ? 404 : codes.getOrDefault(name, 200);
            String login = ex.getRequestHeaders().getFirst("Proxy-Authorization");
            // The header must begin with "Basic " in any letter case and be followed by exactly
            // the Base64 of proxyLogin. Otherwise a 407 replaces even a 404.
            if (proxyLogin != null && (login == null || !login.regionMatches(true, 0, "Basic ", 0, 6)
                    || !login.substring(6).equals(Base64.getEncoder().encodeToString(proxyLogin.getBytes(UTF_8))))) {
                ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                code = 407;
            }
            requests.add(code + " " + ex.getRequestURI());
            // -1 means no body. Only a 200 has data to send.
            ex.sendResponseHeaders(code, (code == 200) ? data.length : -1);
            if (code == 200) {
                ex.getResponseBody().write(data);
            }
            ex.close();
        }
    }

    /** A process of the starter and all that it prints. */
    static class Starter implements AutoCloseable {
        final Process process;
        /**
         * A StringBuffer, because the reader thread appends while the test thread searches it.
         */
        final StringBuffer out = new StringBuffer();
        final Thread reader;

        Starter(Path folder, String... command) throws IOException {
            List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", CLASSES));
            cmd.addAll(List.of(command));
            // Error output is merged, so one reader drains both streams and the child cannot block
            // on a full pipe.
            process = new ProcessBuilder(cmd).directory(folder.toFile()).redirectErrorStream(true).start();
            reader = new Thread(() -> {
                try (Reader r = new InputStreamReader(process.getInputStream(), UTF_8)) {
                    // Read one char at a time, so await sees text before a line or the stream
                    // ends.
                    for (int c; (c = r.read()) >= 0; ) {
                        out.append((char) c);
                    }
                } catch (IOException e) {
                    out.append(e);
                }
            });
            reader.start();
        }

        // Waits until the output holds the text.
        void await(String text) throws InterruptedException {
            // 600 × 100 ms gives up to 60 s.
            for (int i = 0; i < 600 && out.indexOf(text) < 0; i++) {
                Thread.sleep(100);
            }
            assertTrue(out.indexOf(text) >= 0, () -> "no '" + text + "' in:\n" + out);
        }

        // Waits for the end and returns the output.
        String end(int exitCode) throws InterruptedException {
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), out::toString);
            // The process can end before the reader has taken its last output, so the reader is
            // joined before the output is returned.
            reader.join(10000);
            assertEquals(exitCode, process.exitValue(), out::toString);
            return out.toString();
        }

        @Override
        public void close() {
            // Descendants first: once the starter is killed, its children, such as the client or a
            // restarted starter, are no longer found as its descendants.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }
    }
}
