/*
 * Exposes registration operations as remote API methods that check their input, pass the work to
 * RegistrationService and turn failures into RegistrationManagementException. Registration
 * requires a valid password and, when a local EC2 instance id is configured, a caller-supplied id
 * that matches it exactly. The CRM bundle methods look up the logged-in user through
 * AuthenticationService and pass it, along with the isLast flag, to the service. Bundle creation
 * also carries a one-at-a-time marker under the product-registration lock reason.
 */
package com.company.product.services.registration.facade;

import com.company.product.api.services.registration.RegistrationManagement;
import com.company.product.api.services.registration.RegistrationManagementException;
import com.company.product.api.services.registration.dto.EncodedCrmBundleDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.registration.core.RegistrationService;
import com.company.product.services.registration.core.call.CreateEncodedCrmBundleResponse;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.instrumentation.RunOneAtATime;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(RegistrationManagement.class)
public class RegistrationFacade implements RegistrationManagement {

    @Autowired
    private RegistrationService registrationService;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    private AuthenticationService authenticationService;


    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public void register(final String fullname, final String username, final String email, final String password,
                         @N final String ec2InstanceId) throws RegistrationManagementException {
        try {
            // The password is checked first, so an invalid password is rejected before the
            // instance id is looked at or anything is registered.
            if (!CommonUtils.isPasswordValid(password)) {
                throw new RegistrationManagementException(Lang.toKey("common.error.invalid.password"));
            }
            // Outside EC2 (no local id configured) the supplied id is ignored, which is why it may
            // be null. On EC2 with local id "i-a", passing "i-b" or null is rejected.
            if (isRunningOnEc2Instance() && !isLocalEc2InstanceId(ec2InstanceId)) {
                throw new RegistrationManagementException(Lang.toKey("services.registration.crm.bundle.account.setup.fail4"));
            }
            registrationService.register(fullname, username, email, password);
        } catch (Exception e) {
            throw new RegistrationManagementException(e);
        }

    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public boolean checkAwsInstanceId(final String instanceId) throws RegistrationManagementException {
        // The assertions run outside the try, so any exception they raise reaches the caller
        // without being wrapped.
        ValidationUtils.assertNotEmpty(instanceId, "common.error.empty.value", "instanceId");

        try {
            // Returns false rather than failing when no local instance id is configured.
            return isLocalEc2InstanceId(instanceId);
        } catch (final Exception e) {
            throw new RegistrationManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public boolean checkUserEmailNonPublic(final String email) throws RegistrationManagementException {
        ValidationUtils.assertNotEmpty(email, "common.error.empty.value", "email");
        ValidationUtils.assertValidEmail(email, "common.error.valid.value", "email");
        try {
            return registrationService.checkUserEmailNonPublic(email);
        } catch (final Exception e) {
            throw new RegistrationManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public boolean checkUserEmailNonFake(final String email) throws RegistrationManagementException {
        ValidationUtils.assertNotEmpty(email, "common.error.empty.value", "email");
        ValidationUtils.assertValidEmail(email, "common.error.valid.value", "email");
        // There is no try block here, so an exception from checkFakeEmail reaches the caller
        // unwrapped.
        return registrationService.checkFakeEmail(email);
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_SEND_CRM_BUNDLE")
    public void markSendCrmBundleCompleted(final boolean isLast) throws RegistrationManagementException {
        try {
            registrationService.markSendCrmBundleCompleted(isLast);
        } catch (final Throwable t) {
            throw new RegistrationManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_SEND_CRM_BUNDLE")
    public boolean isReadyToSendCrmBundle(final boolean isLast) throws RegistrationManagementException {
        try {
            // The readiness check is made for the user of the current session, not for a user
            // passed in by the caller.
            final User user = authenticationService.getLoggedUser();
            return registrationService.isReadyToSendCrmBundle(user, isLast);
        } catch (final Throwable t) {
            throw new RegistrationManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @RunOneAtATime(reason = LockingConstants.LOCK_REASON.PRODUCT_REGISTRATION)
    @Secured("PERMISSION_SEND_CRM_BUNDLE")
    public EncodedCrmBundleDto createEncodedCrmBundle(final boolean isLast) throws RegistrationManagementException {
        try {
            final User user = authenticationService.getLoggedUser();
            final CreateEncodedCrmBundleResponse response = registrationService.createEncodedCrmBundle(user, isLast);
            // Only the bundle contents and the key are copied from the service response into the
            // returned DTO.
            return new EncodedCrmBundleDto()
                    .setBundleFileContents(response.getBundleFileContents())
                    .setKey(response.getKey());
        } catch (final Throwable t) {
            throw new RegistrationManagementException(t);
        }
    }

    /**
     * Returns false when no local id is configured. When one is configured, it also returns false
     * for a null argument, because equals(null) is false.
     */
    private boolean isLocalEc2InstanceId(final String ec2InstanceId) {
        final String localInstanceId = configurationInfoService.getLocalEc2InstanceId();
        return localInstanceId != null && localInstanceId.equals(ec2InstanceId);
    }

    /**
     * A configured local EC2 instance id is the only sign used to decide that the code runs on
     * EC2.
     */
    private boolean isRunningOnEc2Instance() {
        return configurationInfoService.getLocalEc2InstanceId() != null;
    }
}
