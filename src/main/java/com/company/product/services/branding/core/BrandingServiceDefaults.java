package com.company.product.services.branding.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The default branding images under userdata/branding, which the default branding settings point
 * to. A missing one is written as a blank placeholder of its bucket's size (transparent PNG, a
 * plain dark JPEG for the background), so the pages, mails and reports always find an image.
 * Existing files are never replaced.
 */
@Service("brandingServiceDefaults")
public class BrandingServiceDefaults implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Branding is kept by the master tenant only.
        if (request.isMasterTenant()) {
            initializeDefaultFiles();
        }
    }

    /**
     * Writes every missing default image.
     */
    public void initializeDefaultFiles() throws IOException {
        writeIfMissing("background.jpg", "jpg", 64, 36, false);
        writeIfMissing("logo.png", "png", 128, 40, true);
        writeIfMissing("footer-logo.png", "png", 170, 20, true);
        writeIfMissing("tenant-logo.png", "png", 120, 95, true);
        writeIfMissing("favicon.png", "png", 16, 16, true);
    }

    private void writeIfMissing(String name, String format, int width, int height, boolean transparent) throws IOException {
        File target = FileUtils.getFile("userdata", "branding", name);
        if (target.exists()) {
            return;
        }
        FileUtils.forceMkdirParent(target);
        BufferedImage image;
        if (transparent) {
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        } else {
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int rgb = (17 << 16) | (17 << 8) | 17;
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    image.setRGB(x, y, rgb);
                }
            }
        }
        if (!ImageIO.write(image, format, target)) {
            throw new IOException("no image writer for " + format);
        }
        alerter.l7info("services.branding.default.file.created", target.getPath());
    }
}
