/*
 * Forwards items of item recovery sessions by e-mail, and chooses for each kind of session context
 * how to close it and where to download from. getSessionCloseOperation(sessionContext) maps
 * file-level and file-share contexts to their own close operations and every other context to the
 * item recovery one. closeSession sends virtual-mount contexts to the agent session instead.
 * newDownloadRequest builds a plain or an application download request depending on
 * olrSessionInfo, and doDownload uses the same test to pick the session, so both calls must get
 * the same olrSessionInfo.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.filelevel.core.operations.FileLevelSessionCloseOperation;
import com.company.product.services.rts.filelevel.core.session.FileLevelSessionContext;
import com.company.product.services.rts.nas.core.operations.NasSessionCloseOperation;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.AgentSessionCloseOperation;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.OutputStream;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Forwards items of item recovery sessions by e-mail: files and folders are downloaded from the
 * session on the backup (a file share or file-level one too) or from the virtual mount of a session
 * mounted on a machine, application items from the application session they belong to. Each kind of
 * session is closed through its own close operation.
 */
@Component
public class FlrForwardOperation<T extends AbstractSessionContext<T, S>, S extends Session<?, ?, ?, ?, ?, ?, DownloadRequest>>
        extends AbstractForwardOperation<T, S, DownloadRequest> {

    /**
     * The four close operations are injected by Spring, and each serves one kind of session
     * context as chosen below.
     */
    @Autowired
    private FlrSessionCloseOperation flrSessionCloseOperation;

    @Autowired
    private FileLevelSessionCloseOperation fileLevelSessionCloseOperation;

    @Autowired
    private NasSessionCloseOperation nasSessionCloseOperation;

    @Autowired
    private AgentSessionCloseOperation agentSessionCloseOperation;

    @Override
    public AbstractSessionCloseOperation getSessionCloseOperation() {
        // This is the close operation used when no session context is at hand to choose by.
        return flrSessionCloseOperation;
    }

    @Override
    public AbstractSessionCloseOperation getSessionCloseOperation(T sessionContext) {
        // Checked in this order: a FileLevelSessionContext gets the file-level close and a
        // NasSessionContext the file share close. Anything else, null included since instanceof is
        // false for null, falls to flrSessionCloseOperation.
        return sessionContext instanceof FileLevelSessionContext ? fileLevelSessionCloseOperation
                : sessionContext instanceof NasSessionContext ? nasSessionCloseOperation : flrSessionCloseOperation;
    }

    /**
     * A session mounted on a machine closes with the agent session it was mounted through.
     */
    @Override
    public void closeSession(T sessionContext, BasicAccountInfo accountInfo, boolean async, boolean force) {
        // The pattern binds mounted only for a VirtualMountSessionContext; any other context, null
        // included, is handed on unchanged to the superclass's closing.
        if (!(sessionContext instanceof VirtualMountSessionContext mounted)) {
            super.closeSession(sessionContext, accountInfo, async, force);
            return;
        }
        try {
            CloseRequest request = new CloseRequest();
            // The request carries the agent session's uuid, not the mounted context's own, so the
            // agent session is what gets closed.
            request.setAccountInfo(accountInfo).setSessionUuid(mounted.getAgentSessionContext().getUuid()).setForce(force);
            request.setAsync(async);
            agentSessionCloseOperation.run(request);
        } catch (Throwable t) {
            // Failures are logged here and not rethrown to the caller of closeSession.
            alerter.error(t);
        }
    }

    @Override
    public String createZipComment(DateTimeZone clientTimeZone, ResourceConstants.TYPE targetType, long targetId, long spId) {
        // A null client zone falls back to UTC so the timestamp can still be rendered.
        DateTimeZone zone = clientTimeZone == null ? DateTimeZone.UTC : clientTimeZone;
        // The current time is rendered in the chosen zone inside the localized name. For targetId
        // 42 and spId 7 the suffix reads " (X 42, recovery point 7)", where X is targetType
        // printed by its toString.
        return Lang.get("services.flr.file.name",
                RenderingUtils.prettyDate(new DateTime().withZone(zone), LocaleUtils.getTimestampFormat12()))
                + " (" + targetType + " " + targetId + ", recovery point " + spId + ")";
    }

    @Override
    @SuppressWarnings("unchecked")
    public <D extends DownloadRequest> D newDownloadRequest(T sessionContext, OutputStream outputStream, String[] paths,
                                                            OlrSessionInfo olrSessionInfo, Runnable onStarted,
                                                            DownloadRequest.OUTPUT_TYPE outputType, String zipComment,
                                                            OlrDownloadRequest.ENCODING encoding, Map<String, String> options,
                                                            String requestId) {
        DownloadRequest request;
        // Application items need an OlrDownloadRequest, which doDownload later casts back to, so
        // olrSessionInfo must be set in both calls or in neither.
        if (olrSessionInfo != null) {
            OlrDownloadRequest olrRequest = new OlrDownloadRequest();
            olrRequest.setEncoding(encoding);
            // Options are converted for the application session's type only when given; null
            // options stay null.
            olrRequest.setOptions(options == null ? null : itemRecoveryResolverService.convertOptions(olrSessionInfo.getType(), options));
            request = olrRequest;
        } else {
            request = new DownloadRequest();
        }
        request.setPaths(paths);
        request.setStream(outputStream);
        // The Runnable is adapted by method reference to the listener type setListener takes; a
        // null Runnable leaves the listener null.
        request.setListener(onStarted == null ? null : onStarted::run);
        request.setOutputType(outputType);
        request.setComment(zipComment);
        request.setRequestId(requestId);
        // The cast is unchecked: the caller's D must match the class built above, or the caller's
        // assignment throws a ClassCastException.
        return (D) request;
    }

    @Override
    public void doDownload(T sessionContext, OlrSessionInfo olrSessionInfo, DownloadRequest downloadRequest) throws Exception {
        if (olrSessionInfo != null) {
            // This cast holds only when newDownloadRequest was called with the same non-null
            // olrSessionInfo.
            olrSessionInfo.getSession().download((OlrDownloadRequest) downloadRequest);
        } else if (sessionContext instanceof VirtualMountSessionContext mounted) {
            // A mounted session reads from its virtual mount session rather than from
            // getSession().
            mounted.getVirtualMountSession().download(downloadRequest);
        } else {
            sessionContext.getSession().download(downloadRequest);
        }
    }
}
