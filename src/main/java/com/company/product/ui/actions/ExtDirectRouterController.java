/*
 * Router endpoint for Ext Direct calls, posted to /router. Each call is first checked against the
 * cross-tenant guard. Remote-tenant calls are then forwarded over the remote connection service;
 * all others go to the inherited dispatcher. Router settings (whether a session id is required,
 * and whether the CLI client is allowed) are derived from licensing. They are applied on the first
 * request and again for each new-license event on the master tenant; this instance registers for
 * those events during that first setup. The overrides also log long requests, request and response
 * bodies, and errors, and raise an API-call event for session-less requests when session ids are
 * not enforced.
 */
package com.company.product.ui.actions;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.WrappedHttpResponseImpl;
import com.company.product.direct.dto.ExtDirectApiRequest;
import com.company.product.direct.dto.ExtDirectApiResponse;
import com.company.product.direct.server.controller.AbstractExtDirectRouterController;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportInvocationException;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportNoSuchSignatureException;
import com.company.product.services.core.event.ApiCalledByUserEvent;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.web.CrossTenantAccessGuard;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hibernate.JDBCException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class ExtDirectRouterController extends AbstractExtDirectRouterController {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterWebRequest")
    private Alerter alerterWebRequest;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

    /**
     * Read outside the lock on every request, so it is volatile to make a true value set inside
     * the lock visible to other threads.
     */
    private volatile boolean configured = false;
    private final Object LOCK = new Object();

    /**
     * Production mode uses the larger limits: 20000 per request and 40000 per bundle, otherwise
     * 5000 and 10000.
     */
    private static final int MAX_REQUEST_DURATION = VersionService.isProductionMode() ? 20000 : 5000;
    private static final int MAX_REQUEST_BUNDLE_DURATION = VersionService.isProductionMode() ? 40000 : 10000;

    @RequestMapping(value = "/router", method = RequestMethod.POST)
    public String route(@RequestBody(required = false) String body,
                        Model model,
                        HttpServletResponse response,
                        HttpServletRequest request) {
        //configuration of the router depends on the current tenant,
        //so it is done lazily on the first request
        if (!configured) {
            synchronized (LOCK) {
                // Second check inside the lock: threads that waited on the lock skip setup that
                // another thread already finished.
                if (!configured) {
                    try {
                        configureRouter(MultitenancyInfoService.getTenantIdentifier());

                        //register the router as an event listener
                        alerter.addListenersForInstance(this);

                        // Set only after both steps succeed. If either throws, the error is
                        // reported, configured stays false, and the next request tries again.
                        configured = true;
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }
        }

        return route(new WrappedHttpRequestImpl(request), new WrappedHttpResponseImpl(response), model, body);
    }

    protected File createTempFile(String prefix, String suffix) throws IOException {
        // The random value can be negative, e.g. prefix up, n -42 and suffix .tmp give up-42.tmp.
        // Only a File object under userdata/temp is returned; nothing is created on disk here.
        long n = ThreadLocalRandom.current().nextLong();
        StringBuilder fullName = new StringBuilder();
        fullName.append(prefix);
        fullName.append(n);
        fullName.append(suffix);

        return new File("userdata/temp", fullName.toString());
    }

    @Override
    protected String getErrorDescription(Throwable rootCause, Throwable exception) {
        if (rootCause != null) {
            // Exact class match: subclasses of AccessDeniedException fall through to the later
            // checks.
            if (rootCause.getClass().equals(AccessDeniedException.class)) {
                return Lang.get("common.access.is.denied");
            }
        }

        if (exception != null) {
            // Searches the whole cause chain of the exception, so a database error wrapped in
            // other exceptions still gets the database message.
            if ((ExceptionUtils.indexOfThrowable(exception, JDBCException.class) >= 0)
                    || (ExceptionUtils.indexOfThrowable(exception, SQLException.class) >= 0)) {
                return Lang.get("common.error.database.exception");
            }
        }

        return super.getErrorDescription(rootCause, exception);
    }

    protected void logRequestDuration(long duration, ExtDirectApiRequest request) {
        if (duration >= MAX_REQUEST_DURATION) {
            // Reports as Action.method plus the transaction id when the duration reaches
            // MAX_REQUEST_DURATION.
            alerterWebRequest.warn(Lang.get("services.extjs.router.long.request", duration, request.getAction() + "." + request.getMethod(), request.getTid()));
        }
    }

    protected void logRequestsDuration(long duration, long[] requestsDuration, ExtDirectApiRequest... requests) {
        if (duration >= MAX_REQUEST_BUNDLE_DURATION) {
            String list = "";

            for (int i = 0; i < requests.length; i++) {
                ExtDirectApiRequest request = requests[i];
                // requestsDuration is read by the same index as requests, so it must be at least
                // as long as requests.
                long requestDuration = requestsDuration[i];

                // Each item is followed by a comma and space, so two requests give item1, item2,
                // with a trailing separator.
                list += Lang.get("services.extjs.router.long.request.item", request.getAction() + "." + request.getMethod(), requestDuration) + ", ";
            }

            alerterWebRequest.warn(Lang.get("services.extjs.router.long.request2", duration, list));
        }
    }

    protected void logRequest(List<UploadFileInfo> files, ExtDirectApiRequest... requests) {
        try {
            if ((files != null) && !files.isEmpty()) {
                String fileDump = files.stream().map(UploadFileInfo::getOriginalFilename).collect(Collectors.joining(","));

                // The count in the message is the number of requests, not the number of files; the
                // file names follow, joined by commas.
                alerterWebRequest.info(Lang.get("services.extjs.router.request.files", requests.length) + fileDump);
            }

            for (ExtDirectApiRequest request : requests) {
                alerterWebRequest.info(Lang.get("services.extjs.router.request") + gson.toJson(request));
            }
        } catch (Throwable t) {
            alerterWebRequest.error(t);
        }
    }

    protected void logResponse(ExtDirectApiResponse... responses) {
        try {
            for (ExtDirectApiResponse response : responses) {
                alerterWebRequest.info(Lang.get("services.extjs.router.response") + gson.toJson(response));
            }
        } catch (Throwable t) {
            alerterWebRequest.error(t);
        }
    }

    protected void logException(Throwable throwable) {
        // A null throwable is ignored.
        if (throwable != null) {
            alerter.error(throwable);
        }
    }

    @Override
    protected Object dispatchMethod(String action,
                                    Method method,
                                    Object parameters) throws ExtDirectSupportInvocationException, ExtDirectSupportNoSuchSignatureException {
        // Enforce the cross-tenant boundary: a cross-tenant call is audited and denied before any dispatch.
        if (CrossTenantAccessGuard.isCrossTenantAccess()) {
            CrossTenantAccessGuard.auditDenial(alerterWebRequest, action + "." + method.getName());
            throw new AccessDeniedException(Lang.get("common.access.is.denied"));
        }

        if (MultitenancyInfoService.isRemoteTenant()) {
            try {
                Future<Object> future = remoteTenantConnectionInfoService.dispatchMethod(action, method, parameters, MultitenancyInfoService.getTenantIdentifier());
                // Blocks the request thread until the remote tenant answers; get is called with no
                // timeout.
                return future.get();
            } catch (Throwable t) {
                // Every failure from the remote path, including interruption and remote
                // exceptions, is wrapped as an invocation exception.
                throw new ExtDirectSupportInvocationException(t);
            }
        }

        return super.dispatchMethod(action, method, parameters);
    }

    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
        // Invoked through the listener registration made during the first request. Licenses
        // installed for other tenants leave the router settings unchanged.
        if (!MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
            return;
        }

        configureRouter(event.getTenantIdentifier());
    }

    private void configureRouter(String tid) {
        // `SYS_CAN_USE_HTTP_API` decides whether requests without a session id are accepted;
        // without a loaded license the API stays allowed. `SYS_CAN_USE_CLI` decides whether
        // the CLI client name is allowed.
        boolean canUseApi = !licensingService.hasLicense()
                || licensingService.canDo(tid, LicensingConstants.PROPERTY.SYS_CAN_USE_HTTP_API, false);
        // Unlike the API flag, the CLI flag has no no-license exception; it depends on canDo
        // alone.
        boolean canUseCli = licensingService.canDo(tid, LicensingConstants.PROPERTY.SYS_CAN_USE_CLI, false);

        this.setEnforceSid(!canUseApi);

        String cliClientName = ApiConstants.CLIENT_NAME.CLI.toString();

        if (canUseCli) {
            removeFromDisallowedClients(cliClientName);
        } else {
            addToDisallowedClients(cliClientName);
        }

        alerter.l7info("services.extjs.router.configuration.applied", canUseApi, canUseCli);
    }

    @Override
    protected void onNewRequest(ExtDirectApiRequest request) {
        // The inherited handling runs before the event check.
        super.onNewRequest(request);

        fireEventIfUserApiCall(request);
    }

    @Override
    protected void onNewRequestBatch(ExtDirectApiRequest[] requests) {
        super.onNewRequestBatch(requests);

        // A batch raises at most one event, judged by its first request only; null or empty
        // batches raise none.
        boolean hasRequests = (requests != null) && (requests.length > 0);
        if (hasRequests) {
            fireEventIfUserApiCall(requests[0]);
        }
    }

    private void fireEventIfUserApiCall(ExtDirectApiRequest request) {
        // When session ids are enforced no event is raised; otherwise only requests without a
        // session id raise ApiCalledByUserEvent.
        if (!getEnforceSid()) { // Handle the request only if API is allowed
            if (request.getSid() == null) { // Handle API requests only
                alerter.eventInfo(EventConstants.SOURCE.DEFAULT, new ApiCalledByUserEvent());
            }
        }
    }

}
