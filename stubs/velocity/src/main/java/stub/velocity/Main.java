package stub.velocity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Stand-in Velocity proxy, run in its folder: loads plugins/*.jar, initializes them and reads
 * console lines from stdin until {@code stop}.
 */
public final class Main {

    private Main() {}

    public static void main(String[] args) throws Exception {
        // slf4j-simple: plain "[INFO] CoreStore - ..." lines on stdout, next to what players receive.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.levelInBrackets", "true");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        Proxy proxy = new Proxy(Path.of("").toAbsolutePath(), System.out::println);
        Path plugins = Path.of("plugins");
        if (Files.isDirectory(plugins)) {
            List<Path> jars;
            try (Stream<Path> s = Files.list(plugins)) {
                jars = s.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
            }
            for (Path jar : jars) proxy.load(jar);
        }
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!proxy.line(line)) break;
        }
        proxy.stop();
        System.exit(0);
    }
}
