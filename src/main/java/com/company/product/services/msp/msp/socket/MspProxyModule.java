/*
 * Tracks socket handlers for remote tenants and sends their incoming JSON remote calls to the
 * matching integration. A handler first waits in a pending list after addNewHandler, and
 * associateHandlerWithTenant then moves it into a map keyed by tenant; each collection is guarded
 * by synchronizing on the collection itself. An incoming message is parsed and dispatched by its
 * action, and any reply is queued back to the stream of the connection it came from; a failure
 * closes that connection. Stream lookups search the tenant map first and the pending list second.
 * The alarm methods raise tenant warnings as the master system and skip those already outstanding.
 */
package com.company.product.services.msp.msp.socket;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.initializer.PostInitialize;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.msp.msp.event.RemoteTenantDisconnectedEvent;
import com.company.product.services.msp.msp.event.RemoteTenantIncompatibleVersionEvent;
import com.company.product.services.msp.msp.event.RemoteTenantReconnectionFail;
import com.company.product.services.msp.msp.handler.RemoteTenantHandler;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.services.msp.standalone.event.MSPIncompatibleVersionEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.socket.receive.dto.ProcessMessageRequest;
import com.company.product.services.multitenancy.socket.receive.dto.ProcessMessageResponse;
import com.company.product.services.multitenancy.socket.receive.dto.RequestInfo;
import com.company.product.services.multitenancy.socket.receive.handler.ReceiveRequestFromRemoteTenantIntegration;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.MessageUtils;
import com.company.product.socket.utils.OutgoingMessageUtils;
import com.company.product.socket.utils.SocketUtils;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MspProxyModule extends ProxyModule {
    /**
     * Upper bound on handlers waiting in newConnections. Once this many remain after pruning,
     * addNewHandler refuses new handlers.
     */
    private static final int MAX_CONNECTIONS_WITHOUT_AUTHENTICATION = 30;
    /**
     * Pending handlers created more than this many seconds ago are terminated on the next
     * addNewHandler call.
     */
    private static final int MAX_DURATION_IN_NEW_STATE_SECONDS = 20;

    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterSocketRequest")
    private Alerter alerterSocketRequest;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private MultitenancyService multitenancyService;

    @Autowired
    private GenericResolver gr;



    /**
     * Handlers whose connection is not yet associated with a tenant. Guarded by synchronizing on
     * the list itself.
     */
    private final List<RemoteTenantHandler> newConnections = new ArrayList<>();
    /**
     * Associated handlers keyed by tenant uuid, with at most one per tenant. Guarded by
     * synchronizing on the map itself.
     */
    private final Map<String,RemoteTenantHandler> connections = new HashMap<>();
    @PostInitialize
    public void initialize(){
        // The sending thread is set up only when multitenancy mode is enabled.
        if (MultitenancyInfoService.isMultitenancyModeEnabled()){
            setupThread("services.msp.thread.sending.request");
        }
    }

    @Override
    public void warn(String key, Object... arguments) {
        alerter.l7warn(key, arguments);
    }

    public void error(String key, Object... arguments) {
        alerter.l7error(key, arguments);
    }

    @Override
    public void info(String key, Object... arguments) {
        alerter.l7info(key, arguments);
    }

    @Override
    public void errorException(Throwable t) {
        alerter.error(t);
    }

    public void handleHandshakeError(String host, Throwable throwable) {
    }

    /**
     * The localized header receives the length and message id, and the raw message text is
     * appended after it.
     */
    protected void logIncomingMessage(String messageId, String message, long messageLength) {
        alerterSocketRequest.info(Lang.get("services.msp.incoming.message",messageLength,messageId) + message);
    }
    private void logOutgoingMessage(OutgoingMessage message) {
        MessageUtils.LogEntry logEntry = MessageUtils.toLogEntry(message.getParts());
        alerterSocketRequest.info(Lang.get("services.msp.outgoing.message",logEntry.getDataLength(),message.getMessageId()) + logEntry.getText());
    }

    protected void processIncomingMessage(ProcessIncomingMessageRequest request) {
        try {
            // Only the first part is inspected, and its block type decides how the whole message
            // is handled.
            IncomingObject firstPart = request.getParts().getFirst();

            switch (firstPart.getBlockType()) {
                case JSON:
                    byte[] firstPartBlocks = MessagePartBlockUtils.fromBlocks(firstPart.getData());
                    // The joined block bytes are decoded with the platform default charset and
                    // parsed into a RemoteCall by the shared Gson instance.
                    RemoteCall remoteCall = SocketUtils.getSharedGsonInstance().fromJson(new String(firstPartBlocks), RemoteCall.class);
                    String type = remoteCall.getAction();

                    // The action string is converted to the integration TYPE enum and used as the
                    // key into the registered integrations. If no integration matches, service is
                    // null, and the resulting exception falls into the catch below, which closes
                    // the connection.
                    final ReceiveRequestFromRemoteTenantIntegration service = integrationLocatorService.getIntegrations(ReceiveRequestFromRemoteTenantIntegration.class).get(DtoHelperService.convertTo(ReceiveRequestFromRemoteTenantIntegration.TYPE.class,type));
                    //TODO validate token

                    final RequestInfo requestInfo = new RequestInfo(remoteCall.getTenantUuid(), request.getSourceHost(), request.getConnectionIdentifier());
                    final ProcessMessageResponse response = service.processMessage(new ProcessMessageRequest(requestInfo,remoteCall.getParameters()));

                    // A null response or a null body sends nothing back. Otherwise the reply
                    // reuses the incoming message id so the peer can match it, targets the stream
                    // of the same connection, and carries the response callback to run once it has
                    // been written.
                    if (response!=null && response.getResponse()!=null){
                        final OutgoingMessage message = new OutgoingMessage().setMessageId(request.getMessageId()).setTargetStream(getOutByConnectionIdentifier(requestInfo.getConnectionIdentifier()))
                                .setParts(OutgoingMessageUtils.toOutgoingParts(response.getResponse(),true,false, null))
                                .setOnMessageWriteFinished(response.getCallback());

                        // The reply is queued instead of written here, so the module's sending
                        // thread performs the write.
                        putMessageToOutgoingQueue(null,message);
                        if (debugMode && logApiRequestsInDebugMode){
                            logOutgoingMessage(message);
                        }

                    }
                    break;
                case FILE_INFO:
                case FILE_DATA:
                    throw new FeatureNotSupportedException("file parts are not supported");
                default:
                    throw new FeatureNotSupportedException("unsupported part type: " + firstPart.getBlockType());
            }

        } catch (Throwable t) {
            // Any failure, including an unsupported part type, is logged and the connection that
            // sent the message is terminated.
            alerter.error(t);

            terminateByConnectionIdentifier(request.getConnectionIdentifier());
        }
    }

    /**
     * An associated handler for the tenant wins. If there is none, or its stream is null, the
     * first pending handler carrying that tenant uuid is used. Returns null when neither exists.
     */
    public ObjectOutputStream getOut(String tenantUuid) {
        ObjectOutputStream out;
        synchronized (connections) {
            RemoteTenantHandler handler = connections.get(tenantUuid);
            out = handler!=null?handler.getOut():null;
        }

        if (out==null){
            synchronized (newConnections) {
                RemoteTenantHandler handler = newConnections.stream().filter(it -> tenantUuid.equals(it.getTenantUuid())).findFirst().orElse(null);
                out = handler!=null?handler.getOut():null;
            }
        }

        return out;
    }
    /**
     * Same two-step search as getOut, but matched on connection identifier. This is how replies
     * reach a connection that is not yet associated with a tenant.
     */
    public ObjectOutputStream getOutByConnectionIdentifier(String connectionIdentifier) {
        ObjectOutputStream out;
        synchronized (connections) {
            synchronized (newConnections) {
                RemoteTenantHandler handler = connections.values().stream().filter(it -> connectionIdentifier.equals(it.getConnectionIdentifier())).findFirst().orElse(null);
                out = handler != null ? handler.getOut() : null;
            }
        }

        if (out==null){
            synchronized (newConnections) {
                RemoteTenantHandler handler = newConnections.stream().filter(it -> connectionIdentifier.equals(it.getConnectionIdentifier())).findFirst().orElse(null);
                out = handler != null ? handler.getOut() : null;
            }
        }

        return out;
    }

    /**
     * Prunes stale pending handlers, then adds the new one unless the pending limit is reached.
     */
    public void addNewHandler(RemoteTenantHandler remoteTenantHandler) throws MspServiceException {
        List<RemoteTenantHandler> toTerminate = null;
        synchronized (newConnections){
            if (!newConnections.isEmpty()){
                // Example: at 12:00:30 the deadline is 12:00:10, so a handler created at 12:00:05
                // is terminated and one created at 12:00:15 stays.
                DateTime deadline = DateTime.now().minusSeconds(MAX_DURATION_IN_NEW_STATE_SECONDS);
                for (RemoteTenantHandler handler: newConnections){
                    if (handler.getCreated().isBefore(deadline)){
                        if (toTerminate == null){
                            toTerminate=new ArrayList<>();
                        }
                        toTerminate.add(handler);
                    }
                }
            }
        }
        // Stale handlers are collected first and terminated after the loop. terminateNewHandler
        // removes from newConnections, and doing so inside the for-each would throw
        // ConcurrentModificationException.
        if (toTerminate!=null){
            toTerminate.forEach(h -> terminateNewHandler(h.getConnectionIdentifier()));
        }
        synchronized (newConnections){
            // Checked after pruning. For example, with 30 fresh pending handlers the new one is
            // rejected with MspServiceException and never added, so it stays the caller's to
            // close.
            if (newConnections.size()>=MAX_CONNECTIONS_WITHOUT_AUTHENTICATION){
                throw new MspServiceException(Lang.get("services.msp.thread.too.many.new.connections", MAX_CONNECTIONS_WITHOUT_AUTHENTICATION));
            }
            newConnections.add(remoteTenantHandler);
        }
    }
    /**
     * Moves a pending handler into the tenant map and sets its tenant uuid. Throws
     * MspServiceException if no pending handler has the identifier, for example when it was
     * already associated or pruned.
     */
    public void associateHandlerWithTenant(String connectionIdentifier, String tenantUuid) throws MspServiceException {
        // find remoteTenantHandler from new list
        RemoteTenantHandler foundHandler = getAndRemoveHandlerFromNewList(connectionIdentifier);

        if (foundHandler == null){
            throw new MspServiceException(Lang.get("services.msp.thread.cannot.find.the.new.connection"));
        }
        synchronized (connections){
            RemoteTenantHandler existingHandler = connections.get(tenantUuid);
            // An older connection for the same tenant is logged and terminated, so the new handler
            // replaces it. terminateHandler locks connections again, which Java's reentrant
            // monitors allow.
            if (existingHandler!=null){
                alerter.l7info("services.msp.thread.already.has.connection",tenantUuid,existingHandler.getPeerHost(),existingHandler.getConnectionIdentifier(),existingHandler.getName(),existingHandler.getCreated());
                terminateHandler(tenantUuid);
            }
            foundHandler.setTenantUuid(tenantUuid);
            connections.put(tenantUuid, foundHandler);
        }

        // Once the tenant is connected, its alarms are cleared under the master system identity.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                multitenancyService.clearAlarmsForTenant(tenantUuid);
                return null;
            }
        }.runAsMasterSystemNoException();
    }
    /**
     * Closes the connection and interrupts the thread of a pending handler. Nothing happens if the
     * identifier is not in the pending list, so associated handlers are not touched.
     */
    public void terminateNewHandler(String connectionIdentifier) {
        RemoteTenantHandler foundHandler = getAndRemoveHandlerFromNewList(connectionIdentifier);
        if (foundHandler!=null){
            foundHandler.terminateConnection();
            foundHandler.interrupt();
        }
    }
    /**
     * Removes the tenant's handler under the lock, then closes its connection and interrupts its
     * thread outside the lock. An unknown uuid does nothing.
     */
    public void terminateHandler(String tenantUuid){
        RemoteTenantHandler foundHandler;
        synchronized (connections){
             foundHandler = connections.remove(tenantUuid);
        }
        if (foundHandler!=null){
            foundHandler.terminateConnection();
            foundHandler.interrupt();
        }
    }
    /**
     * Terminates whichever handler owns the connection, searching the pending list first and the
     * tenant map second. A null identifier is ignored.
     */
    private void terminateByConnectionIdentifier(String connectionIdentifier){
        if (connectionIdentifier==null){
            return;
        }
        RemoteTenantHandler fromNew = getAndRemoveHandlerFromNewList(connectionIdentifier);
        if (fromNew!=null){
            fromNew.terminateConnection();
            fromNew.interrupt();
        } else {
            RemoteTenantHandler fromAssociated = null;
            synchronized (connections){
                Iterator<Map.Entry<String, RemoteTenantHandler>> it = connections.entrySet().iterator();
                while (it.hasNext()){
                    Map.Entry<String, RemoteTenantHandler> e = it.next();
                    if (connectionIdentifier.equals(e.getValue().getConnectionIdentifier())){
                        fromAssociated = e.getValue();
                        it.remove();
                        break;
                    }
                }
            }

            if (fromAssociated!=null){
                fromAssociated.terminateConnection();
                fromAssociated.interrupt();
            }
        }
    }
    /**
     * Removes and returns the first pending handler with the given identifier, or null if there is
     * none. The identifier must not be null, because equals is called on it.
     */
    private RemoteTenantHandler getAndRemoveHandlerFromNewList(String connectionIdentifier) {
        RemoteTenantHandler foundHandler = null;
        synchronized (newConnections){
            Iterator<RemoteTenantHandler> iterator = newConnections.iterator();
            while (iterator.hasNext()){
                RemoteTenantHandler handler = iterator.next();
                if (connectionIdentifier.equals(handler.getConnectionIdentifier())){
                    foundHandler = handler;
                    iterator.remove();
                    break;
                }
            }
            return foundHandler;
        }
    }

    /**
     * Only associated handlers count, so a tenant with only a pending connection reports false.
     */
    public boolean isConnected(String tenantUuid) {
        synchronized (connections){
            return connections.containsKey(tenantUuid);
        }
    }
    /**
     * Raises a reconnection-failure warning only for a tenant that connected before, judged by a
     * recorded last used address, and only if no undismissed alarm of that type exists for it.
     * Runs as the master system. A missing tenant does nothing, and every error is logged, never
     * thrown.
     */
    public void alarmReconnectionFail(String tenantUuid) {
        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    try {
                        Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);
                        if (tenant == null) {
                            return null;
                        }
                        boolean hasConnectionBefore = tenant.getRemoteTenantInfo().getLastUsedAddress() != null;
                        if (alerter.existNotDismissed(ResourceConstants.TYPE.TENANT.getTypeUuid(), tenant.getId(), RemoteTenantReconnectionFail.class)) {
                            //TODO: trigger some action when very often reconnections
                        } else if (hasConnectionBefore) {
                            alerter.alarmWarning(EventConstants.SOURCE.MSP, new RemoteTenantReconnectionFail(tenant.getId(), tenant.getName()));
                        }
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                    return null;
                }
            }.runAsMasterSystemNoException();
        } catch (Throwable t){
            alerter.error(t);
        }
    }
    /**
     * Raises a disconnected warning for a known tenant unless an undismissed incompatible-version
     * alarm already exists for it. If that check itself fails, the error is logged and the warning
     * is still raised.
     */
    public void alarmConnectionDisconnectedByST(String tenantUuid) {
        final TenantInfo tenantInfo = multitenancyInfoService.getTenantInfo(tenantUuid);
        if (tenantInfo==null){
            return;
        }
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                try {
                    if (alerter.existNotDismissed(ResourceConstants.TYPE.TENANT.getTypeUuid(), tenantInfo.getTenantId(), RemoteTenantIncompatibleVersionEvent.class)){
                        return null;
                    }
                } catch (Throwable t){
                    alerter.error(t);
                }

                alerter.alarmWarning(EventConstants.SOURCE.MSP,new RemoteTenantDisconnectedEvent(tenantInfo.getTenantId(), tenantInfo.getName()));
                return null;
            }
        }.runAsMasterSystemNoException();
    }
    /**
     * Returns a copy taken under the lock, so callers can iterate without holding the lock and
     * later changes do not appear in it.
     */
    public Set<String> getAllConnectedTenantUuids() {
        synchronized (connections){
            return new HashSet<>(connections.keySet());
        }
    }
}
