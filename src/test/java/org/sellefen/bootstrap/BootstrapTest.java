/*
 * Tests the Bootstrap window and the Bootstrap program by serving fake downloads from an
 * in-process HTTP server and by running Bootstrap in a child JVM. Before each test a fresh server
 * starts on a free localhost port, and the served map, filled by each test, decides which paths
 * answer 200 with bytes and which answer 404. start points the child's APPDATA and java.io.tmpdir
 * at a temporary home and sends its output to out.log, which await polls for expected text. The
 * first test instead builds the window in this JVM and points both downloads at a port with no
 * listener.
 */
package org.sellefen.bootstrap;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class BootstrapTest {
    /**
     * Keys are request paths such as "/launcher.jar"; a path with no key gets a 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;

    @BeforeEach
    void serve() throws Exception {
        // Port 0 lets the system pick a free port, which start later reads back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer there is no body, so 404 replies send only headers.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServing() {
        server.stop(0);
    }

    @Test
    void windowShowsLogoAndErrorWhenDownloadFails() throws Exception {
        int closedPort;
        // Binding and then closing a socket yields a port that is most likely unused, so downloads
        // from it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("javaUrl", "http://localhost:" + closedPort + "/jre.zip");
        System.setProperty("launcherUrl", "http://localhost:" + closedPort + "/launcher.jar");
        Bootstrap[] window = new Bootstrap[1];
        // The window is built on the event dispatch thread, and the one-element array carries it
        // out of the lambda.
        SwingUtilities.invokeAndWait(() -> window[0] = new Bootstrap());

        assertTrue(window[0].isShowing() && window[0].isUndecorated());
        assertEquals(new Dimension(630, 315), window[0].getSize());
        JLabel logo = (JLabel) window[0].getContentPane().getComponent(0);
        assertEquals(128, logo.getIcon().getIconWidth());
        assertEquals(128, logo.getIcon().getIconHeight());
        JLabel status = (JLabel) window[0].getContentPane().getComponent(1);
        // Polls up to 100 times at 100 ms, about 10 seconds, for the status label to show the
        // error.
        for (int i = 0; i < 100 && !status.getText().startsWith("Hata: "); i++) {
            Thread.sleep(100);
        }
        assertTrue(status.getText().startsWith("Hata: "), status.getText());
        assertTrue(window[0].isShowing());
        SwingUtilities.invokeAndWait(window[0]::dispose);
    }

    @Test
    void updatesAndStartsLauncherWithInstalledJre(@TempDir File home) throws Exception {
        File appdata = new File(home, ".sivas");
        File javaw = new File(appdata, "jre/j/bin/javaw.exe");
        javaw.getParentFile().mkdirs();
        // jre.zip is never served in this test, so its request gets a 404.
        Files.copy(new File("stubs/jre/bin/javaw.exe").toPath(), javaw.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        File launcherFile = new File(appdata, "launcher.jar");
        Files.write(launcherFile.toPath(), "old".getBytes(UTF_8));

        // With no launcher.jar served, the first run must log FileNotFoundException, delete the
        // old launcher and keep running.
        Process failed = start(home);
        assertTrue(await(new File(home, "out.log"), "FileNotFoundException"));
        assertTrue(failed.isAlive());
        assertFalse(launcherFile.exists());
        failed.destroy();

        served.put("/launcher.jar", "new launcher".getBytes(UTF_8));
        Process process = start(home);
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        assertEquals("new launcher", read(launcherFile));
        File log = new File(appdata, "javaw.log");
        assertTrue(await(log, "\n"));
        // The stub's log must hold one line: the .sivas directory, then -jar and the launcher
        // path.
        assertEquals(appdata + " -jar " + launcherFile + "\n", read(log));
    }

    @Test
    void installsJreFromZipAndRefusesEntriesOutsideIt(@TempDir File home) throws Exception {
        File jre = new File(home, ".sivas/jre");
        served.put("/jre.zip", zip("j/bin/javaw.exe", "javaw", "j/lib/rt.jar", "rt"));
        served.put("/launcher.jar", "new launcher".getBytes(UTF_8));
        Process process = start(home);
        // The extracted javaw.exe only holds the text "javaw", so starting it fails with this
        // message.
        assertTrue(await(new File(home, "out.log"), "Cannot run program"));
        process.destroy();
        assertEquals("javaw", read(new File(jre, "j/bin/javaw.exe")));
        assertEquals("rt", read(new File(jre, "j/lib/rt.jar")));
        // java.io.tmpdir is the home directory, so the downloaded zip would land there and must be
        // gone.
        assertFalse(new File(home, "jre_temp.zip").exists());
        assertEquals("new launcher", read(new File(home, ".sivas/launcher.jar")));

        File other = new File(home, "other");
        // The entry name climbs out of the jre directory, and the run must refuse it without
        // writing .sivas/evil.
        served.put("/jre.zip", zip("../evil", "evil"));
        process = start(other);
        assertTrue(await(new File(other, "out.log"), "Invalid zip entry: ../evil"));
        assertTrue(process.isAlive());
        process.destroy();
        assertFalse(new File(other, ".sivas/evil").exists());
    }

    private Process start(File home) throws Exception {
        String url = "http://localhost:" + server.getAddress().getPort();
        home.mkdirs();
        // The child uses this JVM's java binary and class path, so it runs the Bootstrap class
        // under test.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + home,
                "-DjavaUrl=" + url + "/jre.zip", "-DlauncherUrl=" + url + "/launcher.jar", Bootstrap.class.getName());
        builder.environment().put("APPDATA", home.getPath());
        return builder.redirectErrorStream(true).redirectOutput(new File(home, "out.log")).start();
    }

    private static boolean await(File file, String text) throws Exception {
        // Polls up to 200 times at 100 ms, about 20 seconds; the final read throws if the file
        // never appeared.
        for (int i = 0; i < 200 && !(file.exists() && read(file).contains(text)); i++) {
            Thread.sleep(100);
        }
        return read(file).contains(text);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments alternate entry name and entry text, so an even count is expected.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(UTF_8));
            }
        }
        return bytes.toByteArray();
    }
}
