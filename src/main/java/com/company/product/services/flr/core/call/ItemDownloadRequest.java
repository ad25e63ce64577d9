/*
 * Carries the inputs for downloading items as one mutable bean: an identifier, the paths and path
 * objects to fetch, the output stream to write into, plus packing, encoding, time zone and
 * free-form options. Each setter stores its argument and returns this, so a caller can build the
 * request in one chained expression. Nothing is validated or copied.
 */
package com.company.product.services.flr.core.call;

import com.company.product.api.services.recovery.call.FileRecoverPathObjects;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;

public class ItemDownloadRequest {
    private String uuid;
    private List<String> paths;
    /**
     * The request keeps only a reference to the caller's stream and never opens or closes it.
     */
    private OutputStream stream;
    /**
     * Primitive, so it reads false until setPack(true) is called.
     */
    private boolean pack;
    private DateTimeZone clientTimeZone;
    /**
     * Left null unless set; it does not fall back to DEFAULT on its own.
     */
    private ENCODING encoding;
    private Map<String, String> options;
    private List<String> originPaths;
    private String hostname;
    private List<FileRecoverPathObjects> pathObjects;

    public enum ENCODING {
        DEFAULT,
        ALTERNATIVE
    }

    public DateTimeZone getClientTimeZone() {
        return clientTimeZone;
    }

    public ItemDownloadRequest setClientTimeZone(DateTimeZone clientTimeZone) {
        this.clientTimeZone = clientTimeZone;
        return this;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    /**
     * Stores the caller's map itself, so later changes to that map are visible through getOptions.
     */
    public ItemDownloadRequest setOptions(Map<String, String> options) {
        this.options = options;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public ItemDownloadRequest setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public List<String> getPaths() {
        return paths;
    }

    public ItemDownloadRequest setPaths(List<String> paths) {
        this.paths = paths;
        return this;
    }

    public OutputStream getStream() {
        return stream;
    }

    public ItemDownloadRequest setStream(OutputStream stream) {
        this.stream = stream;
        return this;
    }

    public boolean isPack() {
        return pack;
    }

    public ItemDownloadRequest setPack(boolean pack) {
        this.pack = pack;
        return this;
    }

    public ENCODING getEncoding() {
        return encoding;
    }

    public ItemDownloadRequest setEncoding(ENCODING encoding) {
        this.encoding = encoding;
        return this;
    }

    public List<String> getOriginPaths() {
        return originPaths;
    }

    public ItemDownloadRequest setOriginPaths(List<String> originPaths) {
        this.originPaths = originPaths;
        return this;
    }

    public String getHostname() {
        return hostname;
    }

    public ItemDownloadRequest setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    public List<FileRecoverPathObjects> getPathObjects() {
        return pathObjects;
    }

    public ItemDownloadRequest setPathObjects(List<FileRecoverPathObjects> pathObjects) {
        this.pathObjects = pathObjects;
        return this;
    }

    /**
     * Prints only uuid, pack, encoding, options and pathObjects. Paths, stream, time zone, origin
     * paths and hostname do not appear in the output.
     */
    @Override
    public String toString() {
        return "ItemDownloadRequest{" +
                "uuid='" + uuid + '\'' +
                ", pack=" + pack +
                ", encoding=" + encoding +
                ", options=" + options +
                ", pathObjects=" + pathObjects + '}';
    }
}
