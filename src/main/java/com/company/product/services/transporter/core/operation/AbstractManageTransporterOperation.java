/*
 * Handles adding and changing transporters of one kind. It checks the licence limit before an add,
 * takes an exclusive lock that is not tied to a thread, and applies an edit request to a stored
 * transporter. update locks the transporter, looks it up again, and copies the request's settings.
 * It then lets the subclass copy its own deployment settings through updateDeploymentInfo, marks
 * the transporter for its next discovery and saves it. The lock is released on every way out.
 * Stored secrets are kept unless the request carries a real new value instead of the console's
 * placeholder.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.UpdateTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Adding, deploying and changing transporters of one kind. The kind adds and deploys its own transporters and keeps
 * its deployment section up to date ({@link #updateDeploymentInfo}); the settings all transporters share are
 * changed here.
 */
public abstract class AbstractManageTransporterOperation extends AbstractTransporterOperation {

    /**
     * Owner recorded on the locks update takes; its name is the localized text resolved once, when
     * the class loads, so every edit uses the same owner.
     */
    protected static final LockOwner LOCK_OWNER = toLockOwner(Lang.get("services.transporter.lock.edit"));

    /**
     * The placeholder the console sends for a password it did not change.
     */
    protected static final String FAKE_PASSWORD = "$FAKE_PASSWORD$";

    /**
     * Copies the settings of the request that belong to the kind's deployment section.
     */
    protected abstract void updateDeploymentInfo(TransporterHost th, AddTransporterRequest request) throws TransporterServiceException;

    /**
     * Refuses a new transporter when the licence's transporter count is reached (a licence without that limit
     * allows any number).
     */
    protected void assertCanAdd() throws TransporterServiceException {
        Integer count = gr.getInstanceCount(TransporterHost.class);
        // A missing licence state, or one with no transporter maximum, leaves max null, which
        // skips the check; a null count is taken as zero.
        Integer max = licensingService.getState() == null ? null
                : licensingService.getState().getInteger(LicensingConstants.PROPERTY.SYS_MAX_TRANSPORTER_COUNT);
        // Example: with a maximum of 5 and 5 stored transporters, 5 >= 5 refuses the sixth; with 4
        // stored, the add goes on.
        if (max != null && (count == null ? 0 : count) >= max) {
            throw new TransporterServiceException(Lang.get("services.transporter.license.limit.reached", max));
        }
    }

    /**
     * Locks the transporter exclusively without binding the lock to the calling thread, so another thread may
     * release it.
     *
     * @throws LockServiceException when something else holds it
     */
    protected LockResult lockObjectOnlyExclusively(TransporterHost th, LockOwner owner, LockingConstants.LOCK_REASON reason)
            throws LockServiceException {
        // Passing false here is the only difference from the parent's lockExclusively, which
        // passes true. A missing or refused result is still handed to unlock before the
        // LockServiceException, which update then wraps.
        LockResult lock = lockService.lock(LockRequest.exclusive(th, owner, false, reason));
        if (lock == null || !lock.granted()) {
            lockService.unlock(lock);
            throw new LockServiceException(Lang.get("services.transporter.locked", th.getName(), reason));
        }
        return lock;
    }

    /**
     * Applies the changed settings of a transporter; the change takes effect with its next discovery (the change
     * status is set to pending; a transporter still to be created or deployed stays so, and its next discovery
     * deploys it). Settings left null in the request stay as they are.
     */
    public EditTransporterResponse update(UpdateTransporterRequest request) throws TransporterServiceException {
        // Stays null until a lock is granted; the finally block hands it to unlock on every way
        // out, including the not-found case before locking.
        LockResult lock = null;
        try {
            TransporterHost th = gr.get(TransporterHost.class, request.getId());
            if (th == null) {
                throw new TransporterServiceException(Lang.get("services.transporter.not.found", request.getId()));
            }
            lock = lockObjectOnlyExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.EDIT_TRANSPORTER);
            // Looked up again once the lock is held, so the edits start from the record as it
            // stands under the lock; one removed in between ends in the same not-found error.
            th = gr.get(TransporterHost.class, request.getId());
            if (th == null) {
                throw new TransporterServiceException(Lang.get("services.transporter.not.found", request.getId()));
            }

            // Each guarded setter keeps the stored value when the request field is null, so a
            // partial request changes only what it names.
            if (request.getName() != null) th.setName(request.getName());
            if (request.getDescription() != null) th.setDescription(request.getDescription());
            if (request.getHost() != null) th.setHost(request.getHost());
            if (request.getPort() != null) th.setPort(request.getPort());
            // Unlike the guarded settings, the public address and port are copied as given, so a
            // null in the request clears them; the same holds for the three debug-logging date
            // fields and for the proxy flag and transporter pool.
            th.setPublicIp(request.getPublicIp()).setPublicPort(request.getPublicPort());
            if (request.getDataPortRangeStart() != null) th.setDataPortRangeStart(request.getDataPortRangeStart());
            if (request.getDataPortRangeEnd() != null) th.setDataPortRangeEnd(request.getDataPortRangeEnd());
            if (request.getLoadFactor() != null) th.setLoadFactor(request.getLoadFactor());
            if (request.getAdditionalLoadFactor() != null) th.setAdditionalLoadFactor(request.getAdditionalLoadFactor());
            if (request.getLoggingLevel() != null) th.setLoggingLevel(request.getLoggingLevel());
            th.setDisableDebugLoggingDate(request.getDisableDebugLoggingDate())
                    .setDisableDebugLoggingDateStartTime(request.getDisableDebugLoggingDateStartTime())
                    .setDisableDebugLoggingDateTimezone(request.getDisableDebugLoggingDateTimezone());
            if (request.getPreventModification() != null) th.setPreventModification(request.getPreventModification());
            if (request.getMonitorAddressChanges() != null) th.setMonitorAddressChanges(request.getMonitorAddressChanges());
            if (request.getFirewalled() != null) th.setFirewalled(request.getFirewalled());
            if (request.getAllowVmwarevSphereCapability() != null) th.setAllowVmwarevSphereCapability(request.getAllowVmwarevSphereCapability());
            if (request.getAllowRepositoryManagementCapability() != null) {
                th.setAllowRepositoryManagementCapability(request.getAllowRepositoryManagementCapability());
            }
            if (request.getDirectConnectType() != null) th.setDirectConnectType(request.getDirectConnectType());
            th.setIsProxyTransporter(request.isProxyTransporter())
                    .setTransporterPool(request.getTransporterPool());
            if (request.getVmVid() != null) th.setVmVid(request.getVmVid());
            if (request.getCredentialVid() != null) th.setCredentialVid(request.getCredentialVid());

            // A transporter without runtime info gets an empty one first, so the key, password and
            // fingerprint below have a place to go.
            RuntimeInfo runtimeInfo = th.getRuntimeInfo() == null ? new RuntimeInfo() : th.getRuntimeInfo();
            th.setRuntimeInfo(runtimeInfo);
            // The pre-shared key changes only for a non-empty value other than the placeholder;
            // the master password accepts an empty string but not null or the placeholder.
            if (StringUtils.isNotEmpty(request.getPreSharedKey()) && !FAKE_PASSWORD.equals(request.getPreSharedKey())) {
                runtimeInfo.setKey(request.getPreSharedKey());
            }
            if (request.getMasterPassword() != null && !FAKE_PASSWORD.equals(request.getMasterPassword())) {
                runtimeInfo.setPassword(request.getMasterPassword());
            }
            // A new fingerprint is taken only when the request asks to change the certificate; a
            // fingerprint sent without that flag is ignored.
            if (request.isChangeCertificate() && request.getFingerprint() != null) {
                runtimeInfo.setFingerprint(request.getFingerprint());
            }

            // Runs before the state change and the save, so the kind's deployment settings are
            // written in the same save; passing the update request here requires it to be an
            // AddTransporterRequest subtype.
            updateDeploymentInfo(th, request);

            // A transporter with no state yet gets the initial creation state; otherwise only a
            // change status with neither create nor deploy pending is replaced.
            if (th.getStateInfo() == null) {
                th.setStateInfo(StateInfo.createAfterInitialCreationState());
            } else if (!th.getStateInfo().getChangeStatus().createIsPending() && !th.getStateInfo().getChangeStatus().deployIsPending()) {
                th.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            }
            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            th = gr.save(th);

            alerter.l7info(Options.prefixedBy(th), "services.transporter.updated", th.getName(), th.toString());
            return new EditTransporterResponse(th);
        } catch (TransporterServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }
}
