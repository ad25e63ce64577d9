/*
 * Chooses where a download is written, based on whether the current call arrived as a RemoteCall.
 * Remote calls write to a local File, while ordinary web calls stream straight into the prepared
 * HTTP response. On the remote path, callers get the File from getOutputFile and pass it to
 * createOutputStream, which opens it. On the web path the File argument is ignored and may be
 * null. Both paths name the download through createFileName, and the remote check reads
 * CallMetadata from CallContext on each call.
 */
package com.company.product.services.multitenancy.util;

import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.WrappedHttpResponseImpl;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.web.WebUtils;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DownloadUtils {

    public static File getOutputFile(@N String filename, int clockOffsetToUtc, String dateFormat,
                                     @N String archiveNameKey) {
        // Returns null for non-remote calls; otherwise the File is a bare name with no directory,
        // so it resolves against the process working directory.
        if (!isRequestFromRemoteMsp()) {
            return null;
        }
        return new File(createFileName(filename, clockOffsetToUtc, dateFormat, archiveNameKey));
    }

    public static String getRemoteTenantUuid() {
        // Null for non-remote calls; the cast below to RemoteCall is only reached after
        // isRequestFromRemoteMsp confirmed the request type.
        if (!isRequestFromRemoteMsp()) {
            return null;
        }
        CallMetadata callMetadata = CallContext.getCallMetadata();
        return ((RemoteCall) callMetadata.getRequest()).getTenantUuid();
    }

    public static OutputStream createOutputStream(File outputFile, String filename, int clockOffsetToUtc,
                                                  String dateFormat, String archiveNameKey)
            throws IOException {
        if (isRequestFromRemoteMsp()) {
            // On the remote path outputFile must be non-null, since it is opened directly and any
            // existing content is replaced.
            return new FileOutputStream(outputFile);
        }
        CallMetadata callMetadata = CallContext.getCallMetadata();
        // Headers and the download name are set on the response before its output stream is taken,
        // so they are in place before any body bytes are written.
        ExtDirectWebUtils.prepareFileResponse((WrappedHttpResponseImpl) callMetadata.getResponse(),
                (WrappedHttpRequestImpl) callMetadata.getRequest(),
                createFileName(filename, clockOffsetToUtc, dateFormat, archiveNameKey), null);
        return WebUtils.wrapResponseStreamToPreserveSecurityContext(
                ((WrappedHttpResponseImpl) callMetadata.getResponse()).getOutputStream());
    }

    public static boolean isRequestFromRemoteMsp() {
        CallMetadata callMetadata = CallContext.getCallMetadata();
        // False when CallContext has no metadata or the metadata has no request, so code running
        // outside a call takes the web path.
        return (callMetadata != null) && (callMetadata.getRequest() != null) &&
                (callMetadata.getRequest() instanceof RemoteCall);
    }

    private static String createFileName(@N String filename, int clockOffsetToUtc, String dateFormat,
                                         @N String archiveNameKey) {
        String resultingFilename;
        if (Objects.nonNull(filename) && !filename.isEmpty()) {
            resultingFilename = RenderingUtils.renderFilename(filename, "-");
        } else {
            // clockOffsetToUtc is in milliseconds, e.g. 3600000 gives a UTC+01:00 zone; Joda
            // rejects offsets beyond ±23:59:59.999 with IllegalArgumentException.
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clockOffsetToUtc);
            DateTime nowTz = new DateTime().withZone(clientZone);
            String dateStr = RenderingUtils.prettyDate(nowTz.withZone(clientZone),
                    ObjectUtils.firstNonNull(dateFormat, LocaleUtils.getTimestampFormat12()));
            // The formatted date is the argument of the localized text under archiveNameKey, and
            // the result goes through the same renderFilename step as a given name.
            resultingFilename = RenderingUtils.renderFilename(Lang.get(archiveNameKey, dateStr), "-");
        }
        return resultingFilename;
    }

}
