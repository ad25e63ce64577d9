/*
 * Builds and saves screenshot images. readRgb565Image turns a packed 16-bit pixel buffer into a
 * TYPE_INT_RGB image, addWatermark paints a caption band onto an image in place, and
 * writeJpegImage saves an image as JPEG at quality 0.85. The methods share no state. A typical
 * chain decodes, stamps and then writes, and an image from readRgb565Image needs no conversion
 * before writing.
 */
package com.company.product.utils.image;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * Screenshot images: decoding raw thumbnails, stamping a caption, writing JPEG files.
 */
public final class ImageUtils {

    private static final float JPEG_QUALITY = 0.85f;

    private ImageUtils() {
    }

    /**
     * Decodes raw RGB565 pixels (2 bytes per pixel, little-endian, rows top to bottom), as Hyper-V
     * returns VM thumbnails.
     */
    public static BufferedImage readRgb565Image(byte[] data, int width, int height) {
        // Requires two bytes per pixel and ignores any extra trailing bytes; for example, a 4x2
        // image needs at least 16 bytes.
        if (data == null || data.length < width * height * 2) {
            throw new IllegalArgumentException("RGB565 data of " + width + "x" + height + " needs "
                    + (width * height * 2) + " bytes, got " + (data == null ? 0 : data.length));
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int i = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Little-endian, so the low byte comes first: bytes 0x1F then 0xF8 give pixel
                // 0xF81F.
                int pixel = (data[i] & 0xFF) | ((data[i + 1] & 0xFF) << 8);
                i += 2;
                int r = (pixel >> 11) & 0x1F;
                int g = (pixel >> 5) & 0x3F;
                int b = pixel & 0x1F;
                // Widens the 5-bit and 6-bit channels to 8 bits by copying their top bits into the
                // low bits, so 31 maps to 255 and 0 stays 0. Pixel 0xF81F (r=31, g=0, b=31) gives
                // 0xFF00FF.
                int rgb = ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
                image.setRGB(x, y, rgb);
            }
        }
        return image;
    }

    /**
     * Draws a caption band at the bottom of the image: the text (for example the VM name) on the
     * left and the date on the right, white on a translucent black band.
     */
    public static void addWatermark(BufferedImage image, String text, String date) {
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // The size is the height divided by 30, clamped to 10..24: a 480-high image gets 16, a
            // 150-high one gets 10 and a 1080-high one gets 24.
            int fontSize = Math.max(10, Math.min(image.getHeight() / 30, 24));
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fontSize));
            FontMetrics metrics = g.getFontMetrics();
            // The band is one text line high plus 8 pixels. The baseline below sits 4 pixels plus
            // the descent above the bottom edge, so the text fits inside the band.
            int band = metrics.getHeight() + 8;
            // Draws 60% black so the picture shows through the band; the composite is reset to
            // plain SrcOver before the text so the text is opaque.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
            g.setColor(Color.BLACK);
            g.fillRect(0, image.getHeight() - band, image.getWidth(), band);
            g.setComposite(AlphaComposite.SrcOver);
            g.setColor(Color.WHITE);
            int baseline = image.getHeight() - 4 - metrics.getDescent();
            if (text != null) {
                g.drawString(text, 6, baseline);
            }
            if (date != null) {
                // Right-aligned, with the same 6-pixel margin as the left-hand text.
                g.drawString(date, image.getWidth() - metrics.stringWidth(date) - 6, baseline);
            }
        } finally {
            g.dispose();
        }
    }

    /** Writes the image as a JPEG file (transparency is dropped). */
    public static void writeJpegImage(BufferedImage image, File target) throws IOException {
        BufferedImage rgb = image;
        // JPEG holds no alpha, so other image types are drawn onto a white RGB canvas, and
        // transparent areas come out white.
        if (image.getType() != BufferedImage.TYPE_INT_RGB && image.getType() != BufferedImage.TYPE_3BYTE_BGR) {
            rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            try {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                g.drawImage(image, 0, 0, null);
            } finally {
                g.dispose();
            }
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext()) {
            throw new IOException("no JPEG writer available");
        }
        ImageWriter writer = writers.next();
        // createImageOutputStream returns null when it cannot make a stream for the file, hence
        // the check that follows.
        try (ImageOutputStream out = ImageIO.createImageOutputStream(target)) {
            if (out == null) {
                throw new IOException("cannot write " + target);
            }
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(JPEG_QUALITY);
            writer.write(null, new IIOImage(rgb, null, null), param);
        } finally {
            // Runs after try-with-resources has closed the stream, and disposes the writer even
            // when writing fails.
            writer.dispose();
        }
    }
}
