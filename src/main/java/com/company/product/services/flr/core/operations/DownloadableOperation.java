package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.OlrSessionInfo;

import java.io.OutputStream;
import java.util.Map;

import org.joda.time.DateTimeZone;

/**
 * An operation that downloads items of its session into a stream (for a download, a forward by
 * e-mail or an export); each session type builds and runs the download request its session takes.
 *
 * @param <T> the session context type
 * @param <S> the session type
 */
public interface DownloadableOperation<T extends AbstractSessionContext<T, S>, S extends Session> {

    /**
     * The comment of a zip of recovered items: where they were recovered from (the target item and
     * its recovery point), with times in the client's time zone.
     */
    String createZipComment(DateTimeZone clientTimeZone, ResourceConstants.TYPE targetType, long targetId, long spId);

    /**
     * The download request of the session type for the items at {@code paths} (relative to the
     * application session when {@code olrSessionInfo} is set), written to {@code outputStream};
     * {@code onStarted} runs when the download starts.
     */
    <D extends DownloadRequest> D newDownloadRequest(T sessionContext, OutputStream outputStream, String[] paths,
            OlrSessionInfo olrSessionInfo, Runnable onStarted, DownloadRequest.OUTPUT_TYPE outputType, String zipComment,
            OlrDownloadRequest.ENCODING encoding, Map<String, String> options, String requestId);

    /**
     * Runs the download in the session (or in its application session).
     */
    void doDownload(T sessionContext, OlrSessionInfo olrSessionInfo, DownloadRequest downloadRequest) throws Exception;
}
