/*
 * Holds everything needed to register one Windows service in final fields set once by the
 * constructor. The getters return the values unchanged, and nothing is checked, so any field may
 * be null, including the start type and the timeout.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Register a Windows service: name, display name, command line, start type, account (null: LocalSystem) and how long
 * to wait for the registration.
 */
public class CreateServiceRequest {

    /**
     * The three start types a caller can pick; the constructor also accepts null here.
     */
    public enum START_TYPE {
        AUTO,
        DEMAND,
        DISABLED
    }

    private final HostInfo hostInfo;
    private final String serviceName;
    private final String displayName;
    private final String binaryPath;
    private final START_TYPE startType;
    private final String account;
    /**
     * Goes with account; it is stored as given even when account is null.
     */
    private final String accountPassword;
    private final Integer timeout;

    public CreateServiceRequest(HostInfo hostInfo, String serviceName, String displayName, String binaryPath, START_TYPE startType,
                                String account, String accountPassword, Integer timeout) {
        this.hostInfo = hostInfo;
        this.serviceName = serviceName;
        this.displayName = displayName;
        this.binaryPath = binaryPath;
        this.startType = startType;
        this.account = account;
        this.accountPassword = accountPassword;
        this.timeout = timeout;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getBinaryPath() {
        return binaryPath;
    }

    public START_TYPE getStartType() {
        return startType;
    }

    public String getAccount() {
        return account;
    }

    public String getAccountPassword() {
        return accountPassword;
    }

    public Integer getTimeout() {
        return timeout;
    }
}
