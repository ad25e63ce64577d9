package com.company.product.utils.tomcat;

import java.io.File;
import java.io.IOException;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletContainerInitializer;

import org.apache.catalina.Container;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Service;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.startup.Catalina;
import org.apache.catalina.startup.Tomcat;
import org.apache.coyote.ProtocolHandler;
import org.apache.coyote.http11.AbstractHttp11Protocol;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The program's Apache Tomcat: the server, service, HTTPS connector, engine and host come from the server
 * configuration file (tomcat/conf/server-linux.xml, relative to the Tomcat folder given as base); the web
 * application (the console, the Ext Direct router, the tenant paths) is added to the host programmatically.
 * <p>
 * Besides starting and stopping, it applies the upload size limit and swaps the HTTPS certificate while running.
 */
public class CustomCatalina extends Catalina {

    private static final Logger LOG = LogManager.getLogger("Main");

    /** Name of the servlet that serves the console ({@code /c/*}); it receives the multipart uploads. */
    public static final String DISPATCHER_SERVLET_NAME = "dispatcher";

    /**
     * The certificate settings of the HTTPS connector at one moment, to put them back after a failed swap.
     */
    public static class SslCertificateState {
        private final boolean present;
        private final String keystoreFile;
        private final String keystorePassword;
        private final String keystoreType;
        private final String keyAlias;
        private final String certificateFile;
        private final String certificateKeyFile;
        private final String certificateKeyPassword;
        private final String certificateChainFile;

        private SslCertificateState(SSLHostConfigCertificate certificate) {
            this.present = certificate != null;
            this.keystoreFile = present ? certificate.getCertificateKeystoreFile() : null;
            this.keystorePassword = present ? certificate.getCertificateKeystorePassword() : null;
            this.keystoreType = present ? certificate.getCertificateKeystoreType() : null;
            this.keyAlias = present ? certificate.getCertificateKeyAlias() : null;
            this.certificateFile = present ? certificate.getCertificateFile() : null;
            this.certificateKeyFile = present ? certificate.getCertificateKeyFile() : null;
            this.certificateKeyPassword = present ? certificate.getCertificateKeyPassword() : null;
            this.certificateChainFile = present ? certificate.getCertificateChainFile() : null;
        }

        public boolean isPresent() {
            return present;
        }
    }

    private final File baseDir;
    private final ServletContainerInitializer webInitializer;
    private final int httpPort;
    private StandardContext webContext;
    private Connector secureConnector;

    /**
     * @param baseDir        the Tomcat folder (catalina.base), holding conf/, cert/, work/
     * @param configFile     the server configuration, relative to the Tomcat folder
     * @param webInitializer sets up the web application while Tomcat starts it
     * @param httpPort       a port for a plain HTTP connector besides the configured ones, 0 for none
     */
    public CustomCatalina(File baseDir, String configFile, ServletContainerInitializer webInitializer, int httpPort) {
        this.baseDir = baseDir;
        this.webInitializer = webInitializer;
        this.httpPort = httpPort;
        setConfigFile(configFile);
        setAwait(true);
        setUseNaming(false);
        setUseShutdownHook(true);
        setThrowOnInitFailure(true);
        setParentClassLoader(CustomCatalina.class.getClassLoader());
    }

    public File getBaseDir() {
        return baseDir;
    }

    /**
     * Reads the server configuration, then adds the web application and the optional HTTP connector.
     */
    @Override
    public void load() {
        super.load();
        if (getServer() == null) {
            throw new IllegalStateException("Tomcat could not be configured from " + configFile());
        }
        Service service = getServer().findServices()[0];
        for (Connector connector : service.findConnectors()) {
            if (connector.getSecure() || "https".equalsIgnoreCase(connector.getScheme())) {
                secureConnector = connector;
            }
        }
        if (httpPort > 0) {
            Connector http = new Connector("HTTP/1.1");
            http.setPort(httpPort);
            if (secureConnector != null) {
                http.setRedirectPort(secureConnector.getPort());
            }
            service.addConnector(http);
        }
        Engine engine = service.getContainer();
        Host host = (Host) engine.findChild(engine.getDefaultHost());
        File docBase = new File(baseDir, "webapps/ROOT");
        docBase.mkdirs();
        StandardContext context = new StandardContext();
        context.setName("");
        context.setPath("");
        context.setDocBase(docBase.getAbsolutePath());
        context.setParentClassLoader(getParentClassLoader());
        context.setDelegate(true);
        StandardManager manager = new StandardManager();
        manager.setPathname(null); // sessions are not kept over a restart
        context.setManager(manager);
        context.addLifecycleListener(new Tomcat.FixContextListener());
        context.addServletContainerInitializer(webInitializer, null);
        host.addChild(context);
        webContext = context;
    }

    @Override
    public void stop() {
        LOG.info("Stopping the web server");
        super.stop();
    }

    /**
     * Sets the largest request body (file upload) the console accepts; 0 or less for no limit.
     *
     * @return whether the limit now applies (false before the web application is up)
     */
    public boolean applyMaxUploadSize(Long maxUploadBytes) {
        if (webContext == null || maxUploadBytes == null) {
            return false;
        }
        long max = maxUploadBytes > 0 ? maxUploadBytes : -1L;
        Container child = webContext.findChild(DISPATCHER_SERVLET_NAME);
        if (!(child instanceof Wrapper wrapper)) {
            return false;
        }
        MultipartConfigElement old = wrapper.getMultipartConfigElement();
        String location = old != null ? old.getLocation() : "";
        int threshold = old != null ? old.getFileSizeThreshold() : 0;
        wrapper.setMultipartConfigElement(new MultipartConfigElement(location, max, max, threshold));
        int postSize = max > Integer.MAX_VALUE || max < 0 ? -1 : (int) max;
        for (Connector connector : getServer().findServices()[0].findConnectors()) {
            connector.setMaxPostSize(postSize);
        }
        return true;
    }

    /**
     * The certificate the HTTPS connector serves: the PEM certificate files (native/APR set-up) or the keystore;
     * null when there is no HTTPS connector.
     */
    public SSLHostConfigCertificate findManagedCertificate(boolean apr) {
        SSLHostConfig sslHostConfig = findSslHostConfig();
        if (sslHostConfig == null) {
            return null;
        }
        SSLHostConfigCertificate fallback = null;
        for (SSLHostConfigCertificate certificate : sslHostConfig.getCertificates(true)) {
            boolean pem = certificate.getCertificateFile() != null;
            if (pem == apr) {
                return certificate;
            }
            fallback = certificate;
        }
        return fallback;
    }

    public static SslCertificateState captureSslCertificateState(SSLHostConfigCertificate certificate) {
        return new SslCertificateState(certificate);
    }

    /**
     * Puts the captured certificate settings back and lets the connector read its certificate again.
     */
    public void restoreSslCertificateState(SslCertificateState state) throws IOException {
        if (state == null || !state.present) {
            return;
        }
        SSLHostConfigCertificate certificate = findManagedCertificate(state.certificateFile != null);
        if (certificate == null) {
            throw new IOException("The HTTPS connector has no certificate to restore");
        }
        certificate.setCertificateKeystoreFile(state.keystoreFile);
        certificate.setCertificateKeystorePassword(state.keystorePassword);
        if (state.keystoreType != null) {
            certificate.setCertificateKeystoreType(state.keystoreType);
        }
        certificate.setCertificateKeyAlias(state.keyAlias);
        certificate.setCertificateFile(state.certificateFile);
        certificate.setCertificateKeyFile(state.certificateKeyFile);
        certificate.setCertificateKeyPassword(state.certificateKeyPassword);
        certificate.setCertificateChainFile(state.certificateChainFile);
        certificate.setCertificateKeystore(null);
        reloadSsl();
    }

    /**
     * The keystore file was replaced: the HTTPS connector reads it again.
     */
    public void replaceSecureConnector() throws IOException {
        SSLHostConfigCertificate certificate = findManagedCertificate(false);
        if (certificate == null) {
            throw new IOException("No HTTPS connector with a keystore");
        }
        certificate.setCertificateKeystore(null);
        reloadSsl();
    }

    /**
     * The PEM certificate files were replaced: the HTTPS connector reads them again, with the given intermediate CA
     * chain file (relative to the Tomcat folder; null for none).
     */
    public void replaceAprSecureConnector(String caCertPathRelative) throws IOException {
        SSLHostConfigCertificate certificate = findManagedCertificate(true);
        if (certificate == null) {
            throw new IOException("No HTTPS connector with certificate files");
        }
        certificate.setCertificateChainFile(caCertPathRelative);
        reloadSsl();
    }

    /**
     * The certificate the HTTPS connector serves, PEM encoded; null when there is none.
     */
    public byte[] getServedCertificatePem() throws IOException {
        SSLHostConfigCertificate certificate = findManagedCertificate(false);
        if (certificate == null) {
            return null;
        }
        try {
            if (certificate.getCertificateFile() != null) {
                File file = new File(certificate.getCertificateFile());
                if (!file.isAbsolute()) {
                    file = new File(baseDir, certificate.getCertificateFile());
                }
                return java.nio.file.Files.readAllBytes(file.toPath());
            }
            java.security.KeyStore keyStore = certificate.getCertificateKeystore();
            if (keyStore == null) {
                return null;
            }
            String alias = certificate.getCertificateKeyAlias();
            if (alias == null) {
                java.util.Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements() && alias == null) {
                    String candidate = aliases.nextElement();
                    if (keyStore.isKeyEntry(candidate)) {
                        alias = candidate;
                    }
                }
            }
            java.security.cert.Certificate served = alias != null ? keyStore.getCertificate(alias) : null;
            if (served == null) {
                return null;
            }
            String base64 = java.util.Base64.getMimeEncoder(64, "\n".getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                    .encodeToString(served.getEncoded());
            return ("-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----\n")
                    .getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("Cannot read the served certificate", e);
        }
    }

    private SSLHostConfig findSslHostConfig() {
        if (secureConnector == null) {
            return null;
        }
        SSLHostConfig[] configs = secureConnector.findSslHostConfigs();
        return configs.length > 0 ? configs[0] : null;
    }

    private void reloadSsl() throws IOException {
        if (secureConnector == null) {
            throw new IOException("No HTTPS connector");
        }
        ProtocolHandler handler = secureConnector.getProtocolHandler();
        if (!(handler instanceof AbstractHttp11Protocol<?> protocol)) {
            throw new IOException("The HTTPS connector cannot reload its certificate: " + handler.getClass().getName());
        }
        try {
            protocol.reloadSslHostConfigs();
        } catch (RuntimeException e) {
            throw new IOException("The HTTPS connector could not load the certificate", e);
        }
        LOG.info("The HTTPS connector on port {} loaded its certificate again", secureConnector.getPort());
    }
}
