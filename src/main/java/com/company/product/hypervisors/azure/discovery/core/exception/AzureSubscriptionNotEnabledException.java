package com.company.product.hypervisors.azure.discovery.core.exception;

/**
 * The subscription that holds the storage account is not enabled (disabled, warned or deleted),
 * so its resources cannot be read. It names the subscription.
 */
public class AzureSubscriptionNotEnabledException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String subscriptionName;

    public AzureSubscriptionNotEnabledException(String subscriptionName) {
        super(subscriptionName);
        this.subscriptionName = subscriptionName;
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }
}
