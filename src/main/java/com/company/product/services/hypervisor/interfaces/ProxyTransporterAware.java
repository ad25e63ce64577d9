/*
 * Optional proxy-transporter capability whose defaults describe an item without a proxy:
 * hasProxyTransporter returns false, the getters return null, and both setters store nothing and
 * return null. Implementers override the parts they support.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * <p>provides access to proxy transporter</p>
 *
 */
public interface ProxyTransporterAware {

    default boolean hasProxyTransporter() {
        return false;
    }

    default String getProxyTransporterVid() {
        return null;
    }

    default ProxyTransporterAware setProxyTransporterVid(final String proxyTransporterVid) {
        return null;
    }

    default ProxyTransporterAware setProxyTransporterVidPrevious(final String proxyTransporterVid) {
        return null;
    }

    /**
     * This default ignores the resolver.
     */
    default TransporterHost getProxyTransporterFromVm(@SuppressWarnings("PMD.UnusedFormalParameter") final GenericResolver gr)
            throws Exception {
        return null;
    }
}
