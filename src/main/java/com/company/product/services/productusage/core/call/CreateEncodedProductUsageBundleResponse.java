/*
 * Carries the result of producing an encoded product usage bundle: the bundle contents as a string
 * and an accompanying key, filled in through setters.
 */
package com.company.product.services.productusage.core.call;

public class CreateEncodedProductUsageBundleResponse
{
    private String bundleFileContents;
    private String key;

    public String getBundleFileContents()
    {
        return bundleFileContents;
    }

    /**
     * Setters return this so a response can be built in one chained expression.
     */
    public CreateEncodedProductUsageBundleResponse setBundleFileContents(final String bundleFileContents)
    {
        this.bundleFileContents = bundleFileContents;
        return this;
    }

    public String getKey()
    {
        return key;
    }

    public CreateEncodedProductUsageBundleResponse setKey(final String key)
    {
        this.key = key;
        return this;
    }
}
