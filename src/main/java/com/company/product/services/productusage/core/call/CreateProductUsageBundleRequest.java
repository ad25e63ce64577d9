/*
 * Holds the inputs for creating a product usage bundle: the user, the tenant, the transfer type
 * and an uninstall flag, each filled in through a setter that returns this so calls can be
 * chained.
 */
package com.company.product.services.productusage.core.call;

import com.company.product.api.support.productUsageBundle.ProductUsageBundleConstants;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.multitenancy.tenant.model.Tenant;

public class CreateProductUsageBundleRequest
{
    /**
     * Reference fields start as null and stay null until their setter is called; nothing here
     * validates them.
     */
    private User user;
    private ProductUsageBundleConstants.TRANSFER_TYPE transferType;
    /**
     * Defaults to false until setUninstall is called.
     */
    private boolean isUninstall;
    private Tenant tenant;

    public User getUser()
    {
        return user;
    }

    public CreateProductUsageBundleRequest setUser(final User user)
    {
        this.user = user;
        return this;
    }

    public ProductUsageBundleConstants.TRANSFER_TYPE getTransferType()
    {
        return transferType;
    }

    public CreateProductUsageBundleRequest setTransferType(final ProductUsageBundleConstants.TRANSFER_TYPE transferType)
    {
        this.transferType = transferType;
        return this;
    }

    public boolean isUninstall()
    {
        return isUninstall;
    }

    public CreateProductUsageBundleRequest setUninstall(final boolean uninstall)
    {
        isUninstall = uninstall;
        return this;
    }

    public Tenant getTenant()
    {
        return tenant;
    }

    public CreateProductUsageBundleRequest setTenant(final Tenant tenant)
    {
        this.tenant = tenant;
        return this;
    }
}
