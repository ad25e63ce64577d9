package com.company.product.services.flr.core.call;

import com.company.product.api.services.recovery.call.FileRecoverPathObjects;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.joda.time.DateTimeZone;

/**
 * Forward items of an item recovery session ({@code paths}, as resolved in the session; the console's
 * paths in {@code originPaths}) by e-mail: packed into one archive named {@code resultingFilename}, or
 * one attachment per item named by {@code names}. Times in the message use the client's time zone.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class ItemForwardRequest extends AsyncSupportedRequest {

    private String sessionUuid;
    private String to;
    private String cc;
    private String subject;
    private String body;
    private List<String> paths;
    private List<String> originPaths;
    private List<String> names;
    private boolean pack;
    private String resultingFilename;
    private DateTimeZone clientTimeZone;
    private ItemDownloadRequest.ENCODING encoding;
    private Map<String, String> options;
    private List<FileRecoverPathObjects> pathObjects;
}
