package com.company.product.services.branding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;

import java.awt.image.BufferedImage;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * An image upload session (attach, state with its preview served, close), the branding images served at the
 * paths the configuration names, and apply/save/reset refused while the program runs without a licence that allows
 * branding.
 */
class BrandingJobTest {

    private static final String BRANDING = "BrandingManagement";

    @Test
    void uploadsSessionImageServesLogoAndRefusesUnlicensedApply() throws Exception {
        RunningProgram p = RunningProgram.shared();
        Path logo = p.dir().resolve("logo-" + System.nanoTime() + ".png");
        ImageIO.write(new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB), "png", logo.toFile());

        String uuid = p.rpc(BRANDING, "createSession").replaceAll(".*\"result\":\"([^\"]+)\".*", "$1");
        assertTrue(p.upload(BRANDING, "attachImageToSession", "[\"" + uuid + "\",1,\"TYPE_LOGO\",null]", logo)
                .contains("\"result\":null"));
        String state = "";
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && !state.contains(".png");
                Thread.sleep(300)) {
            state = p.rpc(BRANDING, "getSessionState", "\"" + uuid + "\"");
        }
        assertTrue(state.contains("\"imagePath\":[null,\"/c/temp/") && state.contains("\"height\":40,\"width\":120"), state);
        // the preview is served where the session state says
        HttpResponse<String> preview = p.get(state.replaceAll(".*\"imagePath\":\\[null,\"/c/([^\"]+)\".*", "$1"));
        assertEquals(200, preview.statusCode());
        assertEquals("image/png", preview.headers().firstValue("Content-Type").orElse(""));
        // a bucket outside 0..5 is refused
        assertTrue(p.upload(BRANDING, "attachImageToSession", "[\"" + uuid + "\",9,\"TYPE_LOGO\",null]", logo)
                .contains("\"type\":\"exception\""));

        // applying, saving and resetting need a licence that allows branding
        assertTrue(p.rpc(BRANDING, "applyBranding", "\"" + uuid + "\"").contains("Access is denied"));
        assertTrue(p.rpc(BRANDING, "resetConfiguration").contains("Access is denied"));
        assertTrue(p.rpc(BRANDING, "saveConfiguration", "{\"productTitle\":\"Other\"}").contains("Access is denied"));
        p.rpc(BRANDING, "closeSession", "\"" + uuid + "\"");

        // the configured logo is served where the configuration says
        Matcher path = Pattern.compile("\"logoPath\":\"/c/([^\"]+)\"").matcher(p.rpc(BRANDING, "getConfiguration"));
        assertTrue(path.find());
        HttpResponse<String> image = p.get(path.group(1));
        assertEquals(200, image.statusCode());
        assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(""));
        assertEquals(404, p.get("branding/missing-" + System.nanoTime() + ".png").statusCode());
    }
}
