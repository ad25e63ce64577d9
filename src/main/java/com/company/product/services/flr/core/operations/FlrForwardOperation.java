package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.OutputStream;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Forwards items of file-level sessions on backups by e-mail: files and folders are downloaded from
 * the backup session, application items from the application session they belong to.
 */
@Component
public class FlrForwardOperation extends AbstractForwardOperation<FlrSessionContext, FlrSession, DownloadRequest> {

    @Autowired
    private FlrSessionCloseOperation flrSessionCloseOperation;

    @Override
    public AbstractSessionCloseOperation getSessionCloseOperation() {
        return flrSessionCloseOperation;
    }

    @Override
    public String createZipComment(DateTimeZone clientTimeZone, ResourceConstants.TYPE targetType, long targetId, long spId) {
        DateTimeZone zone = clientTimeZone == null ? DateTimeZone.UTC : clientTimeZone;
        return Lang.get("services.flr.file.name",
                RenderingUtils.prettyDate(new DateTime().withZone(zone), LocaleUtils.getTimestampFormat12()))
                + " (" + targetType + " " + targetId + ", recovery point " + spId + ")";
    }

    @Override
    @SuppressWarnings("unchecked")
    public <D extends DownloadRequest> D newDownloadRequest(FlrSessionContext sessionContext, OutputStream outputStream, String[] paths,
                                                            OlrSessionInfo olrSessionInfo, Runnable onStarted,
                                                            DownloadRequest.OUTPUT_TYPE outputType, String zipComment,
                                                            OlrDownloadRequest.ENCODING encoding, Map<String, String> options,
                                                            String requestId) {
        DownloadRequest request;
        if (olrSessionInfo != null) {
            OlrDownloadRequest olrRequest = new OlrDownloadRequest();
            olrRequest.setEncoding(encoding);
            olrRequest.setOptions(options == null ? null : itemRecoveryResolverService.convertOptions(olrSessionInfo.getType(), options));
            request = olrRequest;
        } else {
            request = new DownloadRequest();
        }
        request.setPaths(paths);
        request.setStream(outputStream);
        request.setListener(onStarted == null ? null : onStarted::run);
        request.setOutputType(outputType);
        request.setComment(zipComment);
        request.setRequestId(requestId);
        return (D) request;
    }

    @Override
    public void doDownload(FlrSessionContext sessionContext, OlrSessionInfo olrSessionInfo, DownloadRequest downloadRequest) throws Exception {
        if (olrSessionInfo != null) {
            olrSessionInfo.getSession().download((OlrDownloadRequest) downloadRequest);
        } else {
            sessionContext.getSession().download(downloadRequest);
        }
    }
}
