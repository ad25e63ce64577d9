package com.company.product.services.registration.core.call;

import com.company.product.api.support.crmBundle.CrmBundleConstants;
import com.company.product.services.authentication.user.model.User;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Which user's registration a CRM bundle carries, how it travels and which bundle it is.
 */
@Data
@Accessors(chain = true)
public class CreateCrmBundleRequest {

    private User user;
    private CrmBundleConstants.TRANSFER_TYPE transferType;
    private CrmBundleConstants.ORDER_TYPE orderType;
}
