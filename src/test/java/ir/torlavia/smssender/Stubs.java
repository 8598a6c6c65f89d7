package ir.torlavia.smssender;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Starts stubs/AccountServer and stubs/UpdateServer once per JVM, on the ports of the
 * torlavia.* properties that the pom hands the tests. The update stand-in reads RELEASES, which
 * a test may rewrite; the account stand-in's console, with its login codes, goes to ACCOUNT_LOG.
 */
public final class Stubs {
    public static final Path RELEASES = Path.of("target/releases.json");
    public static final Path ACCOUNT_LOG = Path.of("target/account-server.log");

    private Stubs() {
    }

    public static synchronized void start() throws Exception {
        // A system property, not a static field: Robolectric may load this class more than once.
        if (System.getProperty("stubs.started") != null) return;
        Files.copy(Path.of("stubs/releases.json"), RELEASES, StandardCopyOption.REPLACE_EXISTING);
        launch("stubs/AccountServer.java", "torlavia.auth.base", "stubs/plans.json", ACCOUNT_LOG);
        launch("stubs/UpdateServer.java", "torlavia.update.endpoint", RELEASES.toString(), Path.of("target/update-server.log"));
        System.setProperty("stubs.started", "true");
    }

    private static void launch(String source, String property, String data, Path log) throws Exception {
        int port = URI.create(System.getProperty(property)).getPort();
        Process process = new ProcessBuilder(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                source, String.valueOf(port), data)).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException(source + " did not start: " + Files.readString(log));
    }

    /** The login code the account stand-in last sent to phone, or null. */
    public static String lastCode(String phone) throws IOException {
        String code = null;
        for (String line : Files.readAllLines(ACCOUNT_LOG)) {
            if (line.startsWith("SMS to " + phone + ": login code ")) code = line.substring(line.length() - 6);
        }
        return code;
    }
}
