package com.company.product.services.sslcertificate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A new server (or queue) certificate was installed for the tenant; the web server serves it
 * after its restart, and listeners such as the active direct connection reload it.
 */
@EventObject(uuid = "6FCC569BFD704440991D7F7CAB47E792", id = "sslcertificate.installed", isTransient = false, unique = true, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO})
public class InstallNewSslCertEvent extends AbstractEvent {

    private final String tid;

    public InstallNewSslCertEvent(String tid) {
        super();
        this.tid = tid;
        setL7Title("sslcertificate.event.installed.title");
        setL7Description("sslcertificate.event.installed.text");
    }

    public String getTid() {
        return tid;
    }
}
