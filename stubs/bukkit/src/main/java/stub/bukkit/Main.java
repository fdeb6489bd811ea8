package stub.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Stand-in host part: starts the Bukkit stand-in server in the current folder, loads ./plugins
 * and runs console lines from stdin until {@code stop} or end of input.
 */
public final class Main {

    private Main() { }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(Path.of("."));
        server.loadPlugins();
        server.print("Done. Console lines: <command>, join|quit <name>, as <name> <command>, tab <line>,"
                + " click <name> <slot>, drag <name> <slot>, stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equalsIgnoreCase("stop")) {
            server.console(line);
        }
        server.stop();
        System.exit(0);
    }
}
