package com.company.product.services.productusage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.services.productusage.core.ProductUsageService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/**
 * The product usage bundle is built, its failed runs (with the first related item of their error events)
 * among its figures.
 */
class ProductUsageBundleTest {

    @Test
    void usageBundleHoldsItsFigures() throws Exception {
        File bundle = ProgramInside.system(() -> ProgramInside.bean(ProductUsageService.class).createBundle(false));
        try (ZipFile zip = new ZipFile(bundle)) {
            String metadata = new String(zip.getInputStream(zip.getEntry("metadata.txt")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(metadata.contains("\"failedJobRuns\":") && metadata.contains("\"administration\":"), metadata);
        } finally {
            bundle.delete();
        }
    }
}
