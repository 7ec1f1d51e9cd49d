/* Part of the host stand-in (stubs/): the host runner, `stubs/host SCRIPT` or commands on standard input. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts a host echoing to stdout, passes it each script or stdin line, then exits.
 */
public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        Host host = Host.start();
        host.echoTo(System.out);
        InputStream in = args.length > 0 ? Files.newInputStream(Path.of(args[0])) : System.in;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                host.line(line);
            }
        }
        System.exit(0);
    }
}
