/*
 * Returns a branding image by file name. The name from the path goes to
 * BrandingService.getImageByPath. An IOException there is logged and answered with 404. Otherwise
 * the bytes are written with a content type chosen from the extension, a no-cache header and the
 * exact content length.
 */
package com.company.product.services.branding.facade;

import com.company.product.services.branding.core.BrandingService;
import com.company.product.services.util.logging.Alerter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Serves the branding images at the web paths the console gets from the branding configuration
 * ("/c/branding/logo.png", ...): the file of that name in userdata/branding, 404 when there is none.
 */
@Controller
public class BrandingImageController {

    @Autowired
    private BrandingService brandingService;

    @Autowired
    @Qualifier("AlerterWebRequest")
    private Alerter alerter;

    /**
     * The ".+" pattern lets the variable take dots, so the whole "logo.png" reaches the method
     * with its extension.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/branding/{name:.+}")
    public void getImage(@PathVariable("name") String name, HttpServletResponse response) throws IOException {
        byte[] image;
        try {
            image = brandingService.getImageByPath(name);
        } catch (IOException e) {
            // Only IOException is turned into 404; any other exception from the service leaves the
            // method unhandled.
            alerter.l7error("services.controller.static.no.resource", new Object[] {"/branding/" + name});
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Locale.ROOT makes "LOGO.PNG" map to image/png on any server locale; a name without an
        // extension gives "" and falls to application/octet-stream.
        String extension = FilenameUtils.getExtension(name).toLowerCase(Locale.ROOT);
        response.setContentType(switch (extension) {
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            case "ico" -> "image/x-icon";
            case "svg" -> "image/svg+xml";
            default -> "application/octet-stream";
        });
        // no-cache makes browsers revalidate, so a newly saved image replaces the old one on the
        // next load.
        response.setHeader("Cache-Control", "no-cache");
        response.setContentLength(image.length);
        response.getOutputStream().write(image);
    }
}
