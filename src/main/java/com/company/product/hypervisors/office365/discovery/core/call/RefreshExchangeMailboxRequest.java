package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.services.core.progress.StopListener;

/**
 * Refresh of a single ExchangeMailbox of a discovery item (for example before a job uses it).
 */
public class RefreshExchangeMailboxRequest {

    private final ExchangeMailbox exchangeMailbox;
    private final StopListener stopListener;

    public RefreshExchangeMailboxRequest(final ExchangeMailbox exchangeMailbox, final StopListener stopListener) {
        this.exchangeMailbox = exchangeMailbox;
        this.stopListener = stopListener;
    }

    public ExchangeMailbox getExchangeMailbox() {
        return exchangeMailbox;
    }

    public StopListener getStopListener() {
        return stopListener;
    }
}
