/*
 * Builds the failure alarm for users that could not be added to, deleted from or edited in a
 * tenant, taking its title, description and reason keys from one FAILED_TYPE value. The
 * constructor stores that type first and then calls the three key methods, each a switch over the
 * same three constants. The tenant id and a static tenant type value are exposed through the
 * ParameterAware getters.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

@EventObject(uuid = "388388eac58d11ea87d00242ac130006", id = "notification.user.assigned.to.tenant.failed" , isTransient = false, isCritical = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,PlatformEventConstants.SEVERITY.WARNING,PlatformEventConstants.SEVERITY.ERROR})
public class TenantUserAssignedFailedAlarm extends AbstractEvent implements ParameterAware {

    public static enum FAILED_TYPE{ADDED, DELETED, EDITED;};

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

    private FAILED_TYPE failedType;

    public TenantUserAssignedFailedAlarm(Tenant tenant, List<String> trNames, FAILED_TYPE failedType) {
        // Must stay before the key lookups below, which switch on this field; a null failedType
        // makes the first switch throw a NullPointerException.
        this.failedType = failedType;
        this.lParam = tenant.getId();
        final String factors = String.join(",", trNames);
        setL7Title(getTitleKey(), factors, tenant.getName());
        // The reason is passed through Lang.get, while the title and description keys are passed
        // as they are.
        setL7Description(getDescriptionKey(), factors, Lang.get(getReasonKey()));
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }

    // Protected and called from the constructor, so an override in a subclass runs before that
    // subclass's own fields are initialised.
    protected String getTitleKey(){
        switch (failedType){
            case ADDED: return "notification.user.added.to.tenant.failed.title";
            case DELETED: return "notification.user.deleted.to.tenant.failed.title";
            case EDITED: return "notification.user.edited.to.tenant.failed.title";
        }
        // Reached only if FAILED_TYPE gains a constant that this switch does not list; the three
        // current constants all return above.
        throw new FeatureNotSupportedException();
    }

    protected String getDescriptionKey(){
        switch (failedType){
            case ADDED: return "notification.user.added.to.tenant.failed.text";
            case DELETED: return "notification.user.deleted.to.tenant.failed.text";
            case EDITED: return "notification.user.edited.to.tenant.failed.text";
        }
        throw new FeatureNotSupportedException();
    }

    protected String getReasonKey(){
        switch (failedType){
            case ADDED: return "notification.user.added.to.tenant.failed.reason";
            case DELETED: return "notification.user.deleted.to.tenant.failed.reason";
            case EDITED: return "notification.user.edited.to.tenant.failed.reason";
        }
        throw new FeatureNotSupportedException();
    }
}
