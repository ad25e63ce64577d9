package com.company.product.utils.net;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.net.URL;

/**
 * The result of probing a download link: whether it can be downloaded, where it led after
 * redirects, its size, or why not (the HTTP answer or the error).
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExistsResponse {
    private boolean exists;
    /** The URL after redirects. */
    private URL targetUrl;
    /** Content length the server announced; -1 when unknown. */
    private long contentLength = -1L;
    /** HTTP status; 0 when no answer came. */
    private int httpCode;
    private String httpMessage;
    /** The error when no answer came. */
    private Throwable exception;
}
