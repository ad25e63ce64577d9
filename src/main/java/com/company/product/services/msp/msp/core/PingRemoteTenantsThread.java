package com.company.product.services.msp.msp.core;

import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.thread.StoppableThread;

/**
 * Pings every connected remote tenant at a fixed rate, so that idle connections stay open and
 * broken ones are noticed.
 */
public class PingRemoteTenantsThread extends StoppableThread {

    /**
     * Milliseconds between two pings; shorter than the 60 s read timeout of the tenant sockets.
     */
    static final long PING_INTERVAL_MILLIS = 30_000L;

    private final MspConnectionService mspConnectionService;
    private final Alerter alerter;

    public PingRemoteTenantsThread(MspConnectionService mspConnectionService, Alerter alerter) {
        super();
        setName("msp-ping-remote-tenants");
        this.mspConnectionService = mspConnectionService;
        this.alerter = alerter;
    }

    @Override
    public void run() {
        while (!isShutdown() && !isInterrupted()) {
            try {
                Thread.sleep(PING_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                break;
            }
            if (isShutdown()) {
                break;
            }
            try {
                mspConnectionService.sendPingToAllRemoteTenants();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected void onShutdown(Thread thread, Enum reason, I18nKey reasonDescription) {
        if (reasonDescription != null) {
            alerter.l7info("services.msp.task.ping.shutdown", reasonDescription);
        }
        thread.interrupt();
    }
}
