package com.company.product.services.msp.msp.core;

import com.company.product.api.services.licensing.LicensingManagement;
import com.company.product.api.services.licensing.LicensingManagementException;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.msp.dto.UpdateMspContactInfoDto;
import com.company.product.api.services.msp.standalone.StandaloneManagement;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.services.msp.msp.core.call.InvokeMethodSyncRequest;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

/**
 * The MSP console's calls into its remote tenants: an API method of the remote installation is
 * invoked over the tenant's socket connection (RemoteTenantConnectionInfoService) and its answer
 * returned, optionally converted. The licensing state of a remote tenant is read the same way,
 * and the last one read (by a page or by the periodic ping) is kept for when the tenant is not
 * connected.
 */
@Service
public class MspPreLoadService implements ApplicationContextAware {

    /**
     * Milliseconds a call waits for the remote answer when the caller gives no time.
     */
    static final int DEFAULT_MAX_WAIT_TIME = 2 * 60 * 1000;

    @Autowired
    private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;

    private ApplicationContext applicationContext;

    private final Map<String, Class<?>> apiInterfaces = new ConcurrentHashMap<>();

    private final Map<String, LicensingStateDto> lastStateSnapshots = new ConcurrentHashMap<>();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public boolean isConnected(String tenantUuid) {
        return remoteTenantConnectionInfoService.isConnected(tenantUuid);
    }

    /**
     * The licensing state of the current (remote) tenant, read from the tenant; the last state
     * read when the tenant cannot be reached, null when none was ever read.
     */
    public LicensingStateDto getStateSnapshot() throws LicensingManagementException {
        String tenantUuid = MultitenancyInfoService.getTenantIdentifier();
        try {
            LicensingStateDto state = invoke(LicensingManagement.class.getSimpleName(), "getStateSnapshot", tenantUuid, DEFAULT_MAX_WAIT_TIME);
            if (state != null) {
                lastStateSnapshots.put(tenantUuid, state);
            }
            return state;
        } catch (MspManagementException e) {
            LicensingStateDto last = lastStateSnapshots.get(tenantUuid);
            if (last == null) {
                throw new LicensingManagementException(e);
            }
            return last;
        }
    }

    /**
     * Invokes an API method of a remote tenant and returns its answer as is.
     */
    public <T> T getDataFrom(String action, String methodName, String tenantUuid, Function<?, ?> converter, Object... parameters)
            throws MspManagementException {
        Object result = invoke(action, methodName, tenantUuid, DEFAULT_MAX_WAIT_TIME, parameters);
        return convert(converter, result);
    }

    /**
     * Invokes an API method of a remote tenant, waiting at most maxWaitTime milliseconds, and
     * converts its answer.
     */
    public <R, T> T getDataFrom(String action, String methodName, String tenantUuid, int maxWaitTime, Function<R, T> converter, Object... parameters)
            throws MspManagementException {
        Object result = invoke(action, methodName, tenantUuid, maxWaitTime, parameters);
        return convert(converter, result);
    }

    public Object invokeMethodSync(InvokeMethodSyncRequest<?, ?> request) throws MspManagementException {
        Object result = invoke(request.getAction(), request.getMethodName(), request.getTenantUuid(),
                request.getMaxWaitTime() > 0 ? request.getMaxWaitTime() : DEFAULT_MAX_WAIT_TIME,
                request.getParameters() == null ? new Object[0] : request.getParameters());
        return convert(request.getConverter(), result);
    }

    public void notifyMspInfoChange(String tenantUuid, String name, String contactEmail, String contactPhone, String website)
            throws MspManagementException {
        invoke(StandaloneManagement.class.getSimpleName(), "updateMspContactInfo", tenantUuid, DEFAULT_MAX_WAIT_TIME,
                new UpdateMspContactInfoDto().setName(name).setContactEmail(contactEmail).setContactPhone(contactPhone).setWebsite(website));
    }

    public void notifySslCertificateChange(String tenantUuid) throws MspManagementException {
        invoke(StandaloneManagement.class.getSimpleName(), "notifySslCertificateChange", tenantUuid, DEFAULT_MAX_WAIT_TIME);
    }

    /**
     * Tells the remote tenant that the console listens again, on the port given (-1: the console
     * stopped listening, e.g. for an update).
     */
    public void notifyMspRestartListening(String tenantUuid, int port) throws MspManagementException {
        invoke(StandaloneManagement.class.getSimpleName(), "notifyMspRestartListening", tenantUuid, DEFAULT_MAX_WAIT_TIME, port);
    }

    /**
     * Pings a remote tenant by reading its licensing state, which is kept as its last state. A
     * failed ping is only reported.
     */
    public void sendPing(String tenantUuid) {
        try {
            LicensingStateDto state = invoke(LicensingManagement.class.getSimpleName(), "getStateSnapshot", tenantUuid, DEFAULT_MAX_WAIT_TIME);
            if (state != null) {
                lastStateSnapshots.put(tenantUuid, state);
            }
        } catch (Throwable t) {
            alerter.l7warn("services.msp.ping.failed", tenantUuid, t.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(Function<?, ?> converter, Object result) {
        if (converter == null || result == null) {
            return (T) result;
        }
        return ((Function<Object, T>) converter).apply(result);
    }

    @SuppressWarnings("unchecked")
    private <T> T invoke(String action, String methodName, String tenantUuid, int maxWaitTime, Object... parameters) throws MspManagementException {
        try {
            Method method = findMethod(action, methodName, parameters.length);
            Future<Object> future = remoteTenantConnectionInfoService.dispatchMethod(action, method, parameters, tenantUuid, maxWaitTime);
            return (T) future.get(maxWaitTime, TimeUnit.MILLISECONDS);
        } catch (MspManagementException e) {
            throw e;
        } catch (Throwable t) {
            throw new MspManagementException(t);
        }
    }

    /**
     * The method of the API interface named action (the simple name of the interface a
     * RemotingApiAction bean serves) with the given name and argument count.
     */
    private Method findMethod(String action, String methodName, int argumentCount) throws MspManagementException {
        Class<?> api = apiInterfaces.computeIfAbsent(action, this::lookupApiInterface);
        if (api == null) {
            throw new MspManagementException("unknown action: " + action);
        }
        for (Method method : api.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == argumentCount) {
                return method;
            }
        }
        throw new MspManagementException("unknown method: " + action + "." + methodName + "/" + argumentCount);
    }

    private Class<?> lookupApiInterface(String action) {
        for (Object bean : applicationContext.getBeansWithAnnotation(RemotingApiAction.class).values()) {
            RemotingApiAction annotation = AopUtils.getTargetClass(bean).getAnnotation(RemotingApiAction.class);
            if (annotation != null) {
                for (Class<?> api : annotation.value()) {
                    if (api.getSimpleName().equals(action)) {
                        return api;
                    }
                }
            }
        }
        return null;
    }
}
