/*
 * Runs Main end to end against an ApplianceStandIn server on loopback port 443, capturing its
 * output through run, and checks a full send as well as early argument errors.
 */
package fenvitor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsServer;

import stubs.ApplianceStandIn;

/**
 * fenvitor against the stand-in appliance on 127.0.0.1:443 (run from the repository root, after
 * stubs/make-certs.sh).
 */
public class MainTest {

    private static String run(String... args) { // what Main prints
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, so a Main that throws still
        // leaves the real console in place for later tests.
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(args);
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    @Test
    public void sendSavesDecodedReplyEachCall() throws Exception {
        byte[] input = new byte[5000];
        // Seed 7 gives the same 5000 bytes on each run, so a failure repeats exactly.
        new Random(7).nextBytes(input);
        Path file = Files.createTempFile("fenvitor", ".bin");
        Files.write(file, input);
        // Deleting any old reply file first makes the final comparison see only this run's output.
        Files.deleteIfExists(Path.of("tag.out.jpg"));
        HttpsServer appliance = ApplianceStandIn.start(443);
        try {
            // The last argument, 2, is expected to make two calls, and their printed return lines
            // are numbered 0 and 1.
            String out = run("127.0.0.1", file.toString(), "Acme.0101DB.3.jks", "KEYSTORE_PASSWORD", "cfg1", "2");
            assertTrue(out.contains("INFO: return string is : OK (0)\n"), out);
            assertTrue(out.contains("INFO: return string is : OK (1)\n"), out);
        } finally {
            appliance.stop(0);
        }
        // The server answers with the base64-decoded data field, so a saved reply that equals the
        // input bytes shows that the file went out and came back intact.
        assertArrayEquals(input, Files.readAllBytes(Path.of("tag.out.jpg")));
    }

    @Test
    public void inputErrors() throws Exception {
        assertTrue(run("127.0.0.1", "x").startsWith("Usage: fenvitor "));
        Path file = Files.createTempFile("fenvitor", ".bin");
        // With a call count that is not a number, the test expects the start line but no end line,
        // so Main must stop before finishing.
        String out = run("127.0.0.1", file.toString(), "Acme.0101DB.3.jks", "KEYSTORE_PASSWORD", "cfg1", "two");
        assertTrue(out.startsWith("START: "), out);
        assertFalse(out.contains("END: "), out);
    }
}
