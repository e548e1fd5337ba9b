/*
 * Tests the directory web site application's command line from the outside. One test starts the
 * real server in this JVM on a free port and fetches pages over HTTP. The other tests run main in
 * a child JVM, because main exits, and compare its exit status and combined output. Spark is
 * stopped in a finally block so the embedded server does not outlive the test.
 */
package synevo.website;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spark.Spark;

public class DirectoryWebSiteApplicationTest {

    @TempDir
    Path tmp;

    @Test
    public void servesTheFolderAndTheVersionAtRoot() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port; the socket is closed at once so Spark can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path site = tmp.resolve("new/site");
        DirectoryWebSiteApplication.main(new String[] {"-p", "" + port, "-w", site.toString()});
        try {
            // main returns after setting up routes, so the test blocks here until the server is
            // listening.
            Spark.awaitInitialization();
            assertTrue(Files.isDirectory(site));
            // The page is written only after the server started, so it must be found at request
            // time.
            Files.write(site.resolve("page.html"), "<h1>hi</h1>".getBytes(StandardCharsets.UTF_8));
            HttpURLConnection page = open(port, "/page.html");
            assertEquals("<h1>hi</h1>", read(page.getInputStream()));
            HttpURLConnection root = open(port, "/");
            assertTrue(read(root.getInputStream()).endsWith("Version 1.0.0"));
            assertEquals("Directory Static Web Site", root.getHeaderField("Description"));
            // getResponseCode is used because getInputStream throws on a 404.
            assertEquals(404, open(port, "/missing.html").getResponseCode());
        } finally {
            Spark.stop();
            Spark.awaitStop();
        }
    }

    @Test
    public void versionPrintsTheVersionText() throws Exception {
        // With both -v and -h given, only the version text appears, with exit status 0.
        assertEquals("0:Directory Static Web Site: serves the files of a folder over HTTP\nAuthor: synevo\n"
                + "Created: 2026-08-01\nVersion 1.0.0\n", run("-v", "-h"));
    }

    @Test
    public void helpPrintsTheUsage() throws Exception {
        String out = run("--help");
        assertTrue(out.startsWith("0:Usage: java -jar directory-website-1.0.0.jar"), out);
        assertTrue(out.contains("-w,--website <Directory>") && !out.contains("Error"), out);
    }

    @Test
    public void badArgumentsPrintTheUsageWithAnErrorAndExitOne() throws Exception {
        File file = Files.createFile(tmp.resolve("file")).toFile();
        // Each case matches the expected error at the same index; a bare -p is reported as an
        // unknown option.
        String[][] cases = {{"-x"}, {"-p"}, {"-p", "abc"}, {"-w", file.getPath()}};
        String[] errors = {"unknown option", "unknown option", "port must be a number", "not a folder"};
        for (int i = 0; i < cases.length; i++) {
            String out = run(cases[i]);
            assertTrue(out.startsWith("1:Usage: ") && out.contains("Error: ") && out.contains(errors[i]), out);
        }
    }

    private static HttpURLConnection open(int port, String path) throws Exception {
        return (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Runs main in a child JVM, since it exits; gives "status:output". */
    private static String run(String... args) throws Exception {
        // Four slots hold the java binary, -cp, the classpath and the main class; the user
        // arguments follow.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = DirectoryWebSiteApplication.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // Merging stderr into stdout puts the usage and error text into one string.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read fully before waitFor so the child never blocks on a full pipe.
        String out = read(process.getInputStream());
        return process.waitFor() + ":" + out;
    }
}
