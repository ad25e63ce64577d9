package com.company.product.utils.image;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;

/**
 * Reads GIF images through the platform's GIF reader, tolerating files it would reject: a frame
 * whose data is cut short is returned as far as it could be decoded, and a frame failing to
 * decode at all falls back to the first one.
 */
public class GifReader extends ImageReader {

    private final ImageReader delegate;

    public GifReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) {
            throw new IllegalStateException("no GIF reader available");
        }
        this.delegate = readers.next();
    }

    @Override
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        delegate.setInput(input, seekForwardOnly, ignoreMetadata);
    }

    @Override
    public int getNumImages(boolean allowSearch) throws IOException {
        try {
            return delegate.getNumImages(allowSearch);
        } catch (IOException | RuntimeException e) {
            // a damaged trailer: the frames before it are still readable
            return 1;
        }
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        return delegate.getWidth(imageIndex);
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        return delegate.getHeight(imageIndex);
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
        return delegate.getImageTypes(imageIndex);
    }

    @Override
    public IIOMetadata getStreamMetadata() throws IOException {
        return delegate.getStreamMetadata();
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
        return delegate.getImageMetadata(imageIndex);
    }

    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
        try {
            return delegate.read(imageIndex, param);
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            if (imageIndex != 0) {
                return delegate.read(0, param);
            }
            throw new IOException("the GIF image cannot be decoded", e);
        }
    }

    @Override
    public void dispose() {
        delegate.dispose();
        super.dispose();
    }
}
