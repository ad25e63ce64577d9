package com.company.product.services.branding.core.model;

import java.io.File;

import org.joda.time.DateTime;

/**
 * The state of one branding image session: the processed image of each of the five buckets
 * (0 background, 1 logo, 2 footer logo, 3 tenant logo, 4 bookmark icon) with its path and
 * attributes, whether an image is being processed, and the last processing error.
 * <p>
 * The stored instance is changed under {@link #getLOCK()}; callers outside the service get a copy.
 */
public class ImageSessionState {

    public static final int BUCKETS = 5;

    public enum SESSION_STATE {
        INITIAL,
        PROCESSING_IMAGE
    }

    private final Object LOCK = new Object();

    private final String uuid;
    private SESSION_STATE state = SESSION_STATE.INITIAL;
    private String lastError;
    private DateTime updated;
    private final File[] images = new File[BUCKETS];
    private final String[] imagePaths = new String[BUCKETS];
    private final long[] sizes = new long[BUCKETS];
    private final int[] heights = new int[BUCKETS];
    private final int[] widths = new int[BUCKETS];

    public ImageSessionState(String uuid) {
        this.uuid = uuid;
        this.updated = DateTime.now();
    }

    /**
     * A copy of another session state (its lock is not shared).
     */
    public ImageSessionState(ImageSessionState other) {
        this.uuid = other.uuid;
        this.state = other.state;
        this.lastError = other.lastError;
        this.updated = other.updated;
        System.arraycopy(other.images, 0, images, 0, BUCKETS);
        System.arraycopy(other.imagePaths, 0, imagePaths, 0, BUCKETS);
        System.arraycopy(other.sizes, 0, sizes, 0, BUCKETS);
        System.arraycopy(other.heights, 0, heights, 0, BUCKETS);
        System.arraycopy(other.widths, 0, widths, 0, BUCKETS);
    }

    public Object getLOCK() {
        return LOCK;
    }

    public String getUuid() {
        return uuid;
    }

    public SESSION_STATE getState() {
        return state;
    }

    public ImageSessionState setState(SESSION_STATE state) {
        this.state = state;
        this.updated = DateTime.now();
        return this;
    }

    public String getLastError() {
        return lastError;
    }

    public ImageSessionState setLastError(String lastError) {
        this.lastError = lastError;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public File getImage(int bucketIndex) {
        return images[bucketIndex];
    }

    public ImageSessionState setImage(int bucketIndex, File image) {
        images[bucketIndex] = image;
        this.updated = DateTime.now();
        return this;
    }

    public ImageSessionState setImagePath(int bucketIndex, String path) {
        imagePaths[bucketIndex] = path;
        return this;
    }

    public ImageSessionState setImageAttribute(int bucketIndex, long size, int height, int width) {
        sizes[bucketIndex] = size;
        heights[bucketIndex] = height;
        widths[bucketIndex] = width;
        return this;
    }

    /**
     * The images of all five buckets, null where none was attached.
     */
    public File[] getAllImages() {
        return images.clone();
    }

    /**
     * The image paths of all five buckets, null where none was attached.
     */
    public String[] getAllImagePaths() {
        return imagePaths.clone();
    }

    public long getSize(int bucketIndex) {
        return sizes[bucketIndex];
    }

    public int getHeight(int bucketIndex) {
        return heights[bucketIndex];
    }

    public int getWidth(int bucketIndex) {
        return widths[bucketIndex];
    }

    /**
     * Forgets every image (the files are not touched) and returns to INITIAL.
     */
    public void reset() {
        for (int i = 0; i < BUCKETS; i++) {
            images[i] = null;
            imagePaths[i] = null;
            sizes[i] = 0;
            heights[i] = 0;
            widths[i] = 0;
        }
        state = SESSION_STATE.INITIAL;
        lastError = null;
        updated = DateTime.now();
    }
}
