/*
 * Runs LocalizationBundleValidator in its own JVM on a temporary web root and checks its exit code
 * and output. The web root holds two message bundles. The English one uses a trailing comma and
 * string concatenation and must pass. The German one has unescaped inner quotes and must be the
 * only file reported. A run with no arguments must exit with 2.
 */
package com.company.product.tools.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The localization bundle validator, run as the build runs it on a web root, fails on the bundle that does
 * not parse and names it, and passes the good one.
 */
class LocalizationBundleValidatorTest {

    @Test
    void failsOnTheBrokenBundleOnly(@TempDir Path root) throws Exception {
        Path locale = Files.createDirectories(root.resolve("resources/locale"));
        Files.writeString(locale.resolve("messages_en.js"), "Ext.ns('Locale');\nExt.apply(Locale, {\n"
                + "  \"login\": {\"title\": \"Sign in\", \"button\": \"Go\",},\n  \"common\": \"Yes\" + \" or no\"\n});");
        Files.writeString(locale.resolve("messages_de.js"), "Ext.ns('Locale');\nExt.apply(Locale, {\n"
                + "  \"login\": {\"title\": \"Klicken Sie \"OK\"\"}\n});");

        Process p = run(root.toString());
        // All output is read before waiting, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor(60, TimeUnit.SECONDS);

        // exitValue throws if the 60-second wait ended before the process did.
        assertEquals(1, p.exitValue(), out);
        assertTrue(out.contains("checked 2 messages_*.js file(s)"), out);
        assertTrue(out.contains("messages_de.js ->"), out);
        assertFalse(out.contains("messages_en.js ->"), out);
        assertEquals(2, run().waitFor());
    }

    private static Process run(String... args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Four fixed slots come first: java, -cp, the class path and the main class. The arguments
        // follow them.
        String[] cmd = new String[args.length + 4];
        cmd[0] = java;
        cmd[1] = "-cp";
        // The child gets the test JVM's class path, so it finds the validator class.
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = LocalizationBundleValidator.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }
}
