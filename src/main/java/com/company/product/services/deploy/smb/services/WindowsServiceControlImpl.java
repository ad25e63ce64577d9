package com.company.product.services.deploy.smb.services;

import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.QueryServiceStatusRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.response.QueryServiceStatusResponse;
import com.company.product.services.deploy.smb.model.HostInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * Windows services on the stand-in machines of {@link SmbHostFolders}: a service is a properties file (command line,
 * start type, state) in the machine's services folder.
 */
public class WindowsServiceControlImpl implements WindowsServiceControl {

    private static final String STATE = "state";
    private static final String RUNNING = "RUNNING";
    private static final String STOPPED = "STOPPED";

    private final Logger logger;
    private final Logger dumpLogger;

    public WindowsServiceControlImpl(Logger logger, Logger dumpLogger) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
    }

    @Override
    public void createService(CreateServiceRequest request) throws SmbDeploymentServiceException {
        File file = serviceFile(request.getHostInfo(), request.getServiceName());
        if (file.exists()) {
            throw new SmbDeploymentServiceException("service " + request.getServiceName() + " already exists on " + request.getHostInfo().getHost());
        }
        Properties service = new Properties();
        service.setProperty("name", request.getServiceName());
        service.setProperty("displayName", String.valueOf(request.getDisplayName()));
        service.setProperty("binaryPath", String.valueOf(request.getBinaryPath()));
        service.setProperty("startType", String.valueOf(request.getStartType()));
        service.setProperty("account", request.getAccount() == null ? "LocalSystem" : request.getAccount());
        service.setProperty(STATE, STOPPED);
        write(file, service);
        log("created service " + request.getServiceName() + " on " + request.getHostInfo().getHost() + ": " + request.getBinaryPath());
    }

    @Override
    public void startService(StartServiceRequest request) throws SmbDeploymentServiceException {
        File file = serviceFile(request.getHostInfo(), request.getServiceName());
        Properties service = read(file);
        if (service == null) {
            throw new SmbDeploymentServiceException("service " + request.getServiceName() + " does not exist on " + request.getHostInfo().getHost());
        }
        service.setProperty(STATE, RUNNING);
        write(file, service);
        log("started service " + request.getServiceName() + " on " + request.getHostInfo().getHost());
    }

    @Override
    public void deleteService(DeleteServiceRequest request) throws SmbDeploymentServiceException {
        File file = serviceFile(request.getHostInfo(), request.getServiceName());
        Properties service = read(file);
        if (service == null) {
            return;
        }
        if (RUNNING.equals(service.getProperty(STATE)) && !request.isStopFirst()) {
            throw new SmbDeploymentServiceException("service " + request.getServiceName() + " runs on " + request.getHostInfo().getHost());
        }
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            throw new SmbDeploymentServiceException(e);
        }
        log("deleted service " + request.getServiceName() + " on " + request.getHostInfo().getHost());
    }

    @Override
    public QueryServiceStatusResponse queryServiceStatus(QueryServiceStatusRequest request) throws SmbDeploymentServiceException {
        Properties service = read(serviceFile(request.getHostInfo(), request.getServiceName()));
        return new QueryServiceStatusResponse(service != null, service != null && RUNNING.equals(service.getProperty(STATE)));
    }

    private File serviceFile(HostInfo hostInfo, String serviceName) throws SmbDeploymentServiceException {
        if (!SmbHostFolders.isReachable(hostInfo.getHost())) {
            throw new SmbDeploymentServiceException("host " + hostInfo.getHost() + " cannot be reached");
        }
        return new File(SmbHostFolders.servicesFolder(hostInfo.getHost()), serviceName.replaceAll("[^A-Za-z0-9._-]", "_") + ".properties");
    }

    private static Properties read(File file) throws SmbDeploymentServiceException {
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            properties.load(in);
        } catch (IOException e) {
            throw new SmbDeploymentServiceException(e);
        }
        return properties;
    }

    private static void write(File file, Properties properties) throws SmbDeploymentServiceException {
        try {
            Files.createDirectories(file.getParentFile().toPath());
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                properties.store(out, "Windows service");
            }
        } catch (IOException e) {
            throw new SmbDeploymentServiceException(e);
        }
    }

    private void log(String message) {
        if (logger != null) {
            logger.info(message);
        }
        if (dumpLogger != null) {
            dumpLogger.debug(message);
        }
    }
}
