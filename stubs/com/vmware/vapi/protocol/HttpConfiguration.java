// Stand-in for the VMware vSphere Automation SDK (vAPI runtime / CIS bindings) used by the program; no
// registry serves it. Calls are answered by the in-memory vSphere stand-in (tags from its inventory file).
package com.vmware.vapi.protocol;

/** HTTP settings of a vAPI connection. */
public class HttpConfiguration {

    private final SslConfiguration sslConfiguration;
    private final int connectTimeout;
    private final int soTimeout;
    private final int maxConnections;

    private HttpConfiguration(Builder builder) {
        this.sslConfiguration = builder.sslConfiguration;
        this.connectTimeout = builder.connectTimeout;
        this.soTimeout = builder.soTimeout;
        this.maxConnections = builder.maxConnections;
    }

    public SslConfiguration getSslConfiguration() {
        return sslConfiguration;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public static class Builder {
        private SslConfiguration sslConfiguration;
        private int connectTimeout;
        private int soTimeout;
        private int maxConnections = 1;

        public Builder setSslConfiguration(SslConfiguration sslConfiguration) {
            this.sslConfiguration = sslConfiguration;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setSoTimeout(int soTimeout) {
            this.soTimeout = soTimeout;
            return this;
        }

        public Builder setMaxConnections(int maxConnections) {
            this.maxConnections = maxConnections;
            return this;
        }

        public HttpConfiguration getConfig() {
            return new HttpConfiguration(this);
        }
    }

    /** TLS settings of a vAPI connection. */
    public static class SslConfiguration {
        private final boolean certificateValidation;
        private final boolean hostnameVerification;

        private SslConfiguration(Builder builder) {
            this.certificateValidation = builder.certificateValidation;
            this.hostnameVerification = builder.hostnameVerification;
        }

        public boolean isCertificateValidation() {
            return certificateValidation;
        }

        public boolean isHostnameVerification() {
            return hostnameVerification;
        }

        /**
         * This builder offers only the two switches that turn checks off, while the vAPI runtime's
         * builder also takes a key store holding the trusted certificates.
         */
        public static class Builder {
            private boolean certificateValidation = true;
            private boolean hostnameVerification = true;

            public Builder disableCertificateValidation() {
                certificateValidation = false;
                return this;
            }

            public Builder disableHostnameVerification() {
                hostnameVerification = false;
                return this;
            }

            public SslConfiguration getConfig() {
                return new SslConfiguration(this);
            }
        }
    }
}
