/*
 * Shared base of the transporter operations. Spring injects the logging, locking, licensing,
 * branding and integration services into its protected fields. Subclasses combine them with two
 * helpers: lockExclusively, which refuses with LockServiceException when the lock is not granted,
 * and getIntegration, which picks the integration for a transporter's type.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegration;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;

/**
 * What the transporter operations share: the resolver and services they work through, the transporter log, locking
 * a transporter for the operation, and the integration that serves a transporter's type.
 */
public abstract class AbstractTransporterOperation {

    @Autowired
    @Qualifier("AlerterTransporter")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected TransporterHostService transporterHostService;

    @Autowired
    @Lazy
    protected TransporterService transporterService;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected LicensingService licensingService;

    @Autowired
    protected BrandingResolver brandingResolver;

    /**
     * Wraps a display name into the owner recorded on a lock; subclasses use it for static owners
     * such as the edit owner.
     */
    protected static LockOwner toLockOwner(String name) {
        return LockOwner.create(name);
    }

    /**
     * Locks the transporter exclusively for the operation (bound to the calling thread).
     *
     * @throws LockServiceException when something else holds it
     */
    protected LockResult lockExclusively(TransporterHost th, LockOwner owner, LockingConstants.LOCK_REASON reason) throws LockServiceException {
        // The true argument binds the lock to the calling thread. A missing or refused result is
        // still passed to unlock before throwing, and the message names the transporter and the
        // lock reason.
        LockResult lock = lockService.lock(LockRequest.exclusive(th, owner, true, reason));
        if (lock == null || !lock.granted()) {
            lockService.unlock(lock);
            throw new LockServiceException(Lang.get("services.transporter.locked", th.getName(), reason));
        }
        return lock;
    }

    /**
     * The integration named after the transporter's type, or the generic one.
     */
    protected TransporterServiceIntegration getIntegration(TransporterHost th) {
        // The holder is asked for the transporter's type first; a type with no integration of its
        // own falls back to the one registered under GENERIC.
        IntegrationHolder<TransporterServiceIntegration> integrations = integrationLocatorService.getIntegrations(TransporterServiceIntegration.class);
        TransporterServiceIntegration integration = integrations.get(th.getType());
        return integration != null ? integration : integrations.get(TransporterHost.TYPE.GENERIC);
    }
}
