package com.company.product.services.security.ad.adgroup.core.operation;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.core.integration.ADGroupReferenceAware;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * May a (deleted) Active Directory group be removed for good? Only when no user belongs to it any more and no
 * service ({@link ADGroupReferenceAware}) still refers to it.
 */
@Component
public class CanRemoveADGroupOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ApplicationContext applicationContext;

    public boolean run(ADGroup group) throws Exception {
        if (gr.getInstanceCount(User.class, null, User.GROUP_FIELD, group) > 0) {
            return false;
        }
        Map<String, ADGroupReferenceAware> services = applicationContext.getBeansOfType(ADGroupReferenceAware.class, false, true);
        for (ADGroupReferenceAware service : services.values()) {
            if (service.hasReferences(group)) {
                return false;
            }
        }
        return true;
    }
}
