/*
 * Carries the options for an agent installation as a mutable, fluent object in which every setter
 * returns the same instance, so calls can be chained. Most options are booleans with fixed
 * defaults. The port is nullable and is resolved against a caller-supplied default through the
 * overloaded getter, while the credential, stop listener and session context stay null until set.
 */
package com.company.product.services.agent.requests;

import com.company.product.api.plugin.misc.Credential;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;

import java.util.Objects;

public class AgentInstallRequest {
    private Credential credential;
    private StopListener stopListener;
    /**
     * Nullable; null means no port was chosen, which getPort(Integer) turns into the caller's
     * default.
     */
    private Integer port;
    /**
     * The only flag that starts out true; every other boolean here defaults to false, so the check
     * service is used unless explicitly turned off.
     */
    private boolean useCheckService = true;
    private boolean deleteIfExists = false;
    /**
     * Starts as an empty string rather than null, although setAppType will store a null if given
     * one.
     */
    private String appType = "";
    private boolean checkPrerequisites = false;
    private boolean skipRetries = false;
    private boolean runCleanupOnFailures = false;
    private AgentSessionContext context;

    public boolean isSkipRetries() {
        return skipRetries;
    }

    /**
     * Like every setter here it returns this, so calls chain, for example new
     * AgentInstallRequest().setPort(p).setSkipRetries(true).
     */
    public AgentInstallRequest setSkipRetries(boolean skipRetries) {
        this.skipRetries = skipRetries;
        return this;
    }

    public Credential getCredential() {
        return credential;
    }

    public AgentInstallRequest setCredential(Credential credential) {
        this.credential = credential;
        return this;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public AgentInstallRequest setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    /**
     * Returns the stored port when set, otherwise defaultPort; for example, port null with default
     * 5000 gives 5000, while port 6000 with default 5000 gives 6000.
     */
    public Integer getPort(Integer defaultPort) {
        if (Objects.nonNull(port)) {
            return port;
        }
        return defaultPort;
    }

    public AgentInstallRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    public boolean isUseCheckService() {
        return useCheckService;
    }

    public AgentInstallRequest setUseCheckService(boolean useCheckService) {
        this.useCheckService = useCheckService;
        return this;
    }

    public boolean isDeleteIfExists() {
        return deleteIfExists;
    }

    public AgentInstallRequest setDeleteIfExists(boolean deleteIfExists) {
        this.deleteIfExists = deleteIfExists;
        return this;
    }

    public String getAppType() {
        return appType;
    }

    public AgentInstallRequest setAppType(String appType) {
        this.appType = appType;
        return this;
    }

    public boolean isCheckPrerequisites() {
        return checkPrerequisites;
    }

    public AgentInstallRequest setCheckPrerequisites(boolean checkPrerequisites) {
        this.checkPrerequisites = checkPrerequisites;
        return this;
    }

    public boolean isRunCleanupOnFailures() {
        return runCleanupOnFailures;
    }

    public AgentInstallRequest setRunCleanupOnFailures(final boolean runCleanupOnFailures) {
        this.runCleanupOnFailures = runCleanupOnFailures;
        return this;
    }

    public AgentSessionContext getContext() {
        return context;
    }

    public AgentInstallRequest setContext(final AgentSessionContext context) {
        this.context = context;
        return this;
    }
}
