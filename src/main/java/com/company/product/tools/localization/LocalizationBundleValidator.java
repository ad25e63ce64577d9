/*
 * Command-line check that walks each given directory tree, picks files named messages_*.js, reads
 * each as UTF-8 and hands its text to parseJavascriptLocalization. Any failure is collected
 * instead of stopping the run. After all roots are scanned it prints how many bundles were
 * checked. If anything failed, it prints a guidance message with one line per failure and exits
 * with status 1; otherwise main returns normally.
 */
package com.company.product.tools.localization;

import com.company.product.services.util.expert.localization.core.operation.AbstractLocalizationFileContentOperation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Validator for client-side localization bundles.
 *
 * <p>Scans the given webapp root directories for {@code messages_*.js} files and parses each
 * of them with
 * {@code AbstractLocalizationFileContentOperation#parseJavascriptLocalization(String)}.
 * The process exits with status 1 when an invalid file is found, and with status 2 when
 * no root directory is given.</p>
 */
public final class LocalizationBundleValidator {

    private static final String BUNDLE_PREFIX = "messages_";
    private static final String BUNDLE_SUFFIX = ".js";

    private LocalizationBundleValidator() {
    }

    public static void main(final String[] args) {
        if (args.length < 1) {
            System.err.println("Usage: LocalizationBundleValidator <webapp-root-dir> [<webapp-root-dir> ...]");
            System.exit(2);
        }

        int checked = 0;
        final List<String> failures = new ArrayList<>();

        for (final String root : args) {
            final Path rootPath = Paths.get(root);
            // A path that is not a directory is only reported and skipped, so a run where every
            // root is missing still ends without an error status.
            if (!Files.isDirectory(rootPath)) {
                System.out.println("Localization bundle validation: skipping missing root " + rootPath);
                continue;
            }
            final List<Path> bundles;
            // Files.walk recurses into subdirectories; the try-with-resources closes the directory
            // handles it opens.
            try (Stream<Path> walk = Files.walk(rootPath)) {
                bundles = walk.filter(Files::isRegularFile)
                        .filter(LocalizationBundleValidator::isLocalizationBundle)
                        .sorted() // deterministic order
                        .collect(Collectors.toList());
            } catch (final IOException e) {
                failures.add(rootPath + " -> could not scan directory: " + e.getMessage());
                continue; // a root that cannot be scanned counts as a failure
            }

            for (final Path bundle : bundles) {
                // Counted before reading, so a file that cannot be read or parsed is still
                // included in the checked total.
                checked++;
                try {
                    final String text = new String(Files.readAllBytes(bundle), StandardCharsets.UTF_8);
                    AbstractLocalizationFileContentOperation.parseJavascriptLocalization(text);
                } catch (final Throwable t) {
                    failures.add(bundle + " -> " + describe(t));
                }
            }
        }

        System.out.println("Localization bundle validation: checked " + checked + " " + BUNDLE_PREFIX + "*" + BUNDLE_SUFFIX + " file(s).");

        if (!failures.isEmpty()) {
            System.err.println("Invalid localization bundle(s) detected. The Director parses these files"
                    + " as JSON at startup; a syntax error aborts localization import and hides languages"
                    + " from the UI (NJM-186017). Use straight double quotes to delimit strings"
                    + " (not backticks), and replace or escape any inner double quotes (for example use"
                    + " single quotes inside HTML attributes).");
            for (final String failure : failures) {
                System.err.println("  - " + failure);
            }
            // Reached only after every root has been processed, so one run lists all bad bundles
            // at once.
            System.exit(1);
        }
    }

    /**
     * Matches on the file name alone: messages_de.js qualifies, while messages.js and
     * messages_de.json do not.
     */
    private static boolean isLocalizationBundle(final Path path) {
        final String name = path.getFileName().toString();
        return name.startsWith(BUNDLE_PREFIX) && name.endsWith(BUNDLE_SUFFIX);
    }

    /**
     * Joins the cause chain outermost first, giving for example "IllegalStateException: bad token
     * | caused by: IOException: closed".
     */
    private static String describe(Throwable t) {
        final StringBuilder sb = new StringBuilder();
        for (Throwable current = t; current != null; current = current.getCause()) {
            if (sb.length() > 0) {
                sb.append(" | caused by: ");
            }
            sb.append(current.getClass().getSimpleName()).append(": ").append(current.getMessage());
        }
        return sb.toString();
    }
}
