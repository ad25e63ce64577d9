/*
 * Sends one remote call to a single tenant by giving the base sending handler the tenant's output
 * stream, error logging and slow-request warnings. The stream is looked up by tenant uuid on every
 * getOut call, so the proxy module passed in must be an MspProxyModule. Payload logging is
 * switched for all instances at once through two static flags set by setDebugMode.
 */
package com.company.product.services.msp.msp.handler;

import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.socket.MspProxyModule;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.sending.SendingMessageCallHandler;

import java.io.ObjectOutputStream;

public class SendingRequestToRemoteTenantHandler extends SendingMessageCallHandler {

    /**
     * Maximum time in milliseconds before displaying warning that request needs longer time than expected.
     *
     * It is not real timeout but just threshold to warn about possible performance issues. The real timeout is the maxWaitTime given by the caller.
     */
    private static final int MAX_REQUEST_DURATION = VersionService.isProductionMode()?20000:5000;

    private final Alerter alerterSocketRequest;
    private ProxyModule proxyModule;
    private String tenantUuid;

    public SendingRequestToRemoteTenantHandler(String tenantUuid, ProxyModule proxyModule, RemoteCall requestData, final Class returnedClass,String actionMethod, int maxWaitTime, Alerter alerterSocketRequest) {
        super(requestData, returnedClass, actionMethod, maxWaitTime);
        this.proxyModule = proxyModule;
        this.tenantUuid = tenantUuid;
        this.alerterSocketRequest = alerterSocketRequest;
    }

    protected <P extends ProxyModule> P getProxyModule() {
        return (P) proxyModule;
    }

    protected void logException(Throwable throwable) {
        proxyModule.errorException(throwable);
    }

    protected void logRequestDuration(long threadId, long duration, String actionMethod) {
        // The warning fires at or above the threshold. For example, a 6000 ms request warns
        // outside production mode, where the threshold is 5000, but not in production, where it is
        // 20000.
        if (duration>=MAX_REQUEST_DURATION){
            proxyModule.warn("services.msp.router.long.request", duration, actionMethod, threadId);
        }
    }

    protected ObjectOutputStream getOut() {
       // The cast throws ClassCastException for any other ProxyModule. The result is null when the
       // tenant has neither an associated nor a pending connection.
       return ((MspProxyModule)proxyModule).getOut(tenantUuid);
    }

    protected void logOutgoingMessage(byte[] bytes, String messageId) {
        if (debugMode && logApiRequestsInDebugMode){
            // Both flags must be on. A null payload logs length 0 and "<empty>"; otherwise the
            // bytes are decoded with the platform default charset.
            alerterSocketRequest.info(Lang.get("services.msp.outgoing.to.st",bytes==null?"0":bytes.length,messageId) + (bytes==null?"<empty>":new String(bytes)));
        }
    }

    /**
     * Static and volatile, so one setDebugMode call is seen by handlers on every thread.
     */
    private static volatile boolean debugMode = false;
    private static volatile boolean logApiRequestsInDebugMode = false;

    public static void setDebugMode(boolean debugMode, boolean logApiRequestsInDebugMode){
        SendingRequestToRemoteTenantHandler.debugMode = debugMode;
        SendingRequestToRemoteTenantHandler.logApiRequestsInDebugMode = logApiRequestsInDebugMode;
    }
}
