/*
 * Manages product registration and CRM bundle sending, tracking progress in one setting,
 * system.product.register.status, whose value is written as REGISTER_ACCOUNT_COMPLETED,
 * SEND_FIRST_CRM_COMPLETED or SEND_SECOND_CRM_COMPLETED. register stores default credentials once;
 * isReadyToSendCrmBundle decides whether a send is due; createAndSendCrmBundle queues a task that
 * builds, sends and marks a bundle and then sets up the recurring 30-day send. CRM_LOCK serialises
 * these status checks, and SENDING_NOW stops a second send from being queued while one is pending.
 * createEncodedCrmBundle instead returns an encrypted bundle for browser transfer.
 */
package com.company.product.services.registration.core;

import com.company.product.api.support.crmBundle.CrmBundleConstants;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.call.EncryptDataChunkResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.registration.core.call.CreateCrmBundleRequest;
import com.company.product.services.registration.core.call.CreateEncodedCrmBundleResponse;
import com.company.product.services.registration.core.call.SendCrmBundleRequest;
import com.company.product.services.registration.core.operations.CheckFakeEmailOperation;
import com.company.product.services.registration.core.operations.CreateCrmBundleOperation;
import com.company.product.services.registration.core.operations.SendCrmBundleOperation;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.configuration.call.ProductConfigurationResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class RegistrationService {
    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Qualifier("SettingsService")
    @Autowired
    private SettingsService settingsService;

    @Qualifier("AlerterMain")
    @Autowired
    private Alerter alerter;

    @Autowired
    private SendCrmBundleOperation sendCrmBundleOperation;

    @Autowired
    private CreateCrmBundleOperation createCrmBundleOperation;

    @Autowired
    private CallHomeDialogService callHomeDialogService;

    @Autowired
    private CheckFakeEmailOperation checkFakeEmailOperation;

    @Value("classpath:registration/public-domains.txt")
    private Resource publicDomains;

    @Autowired
    private LicensingService licensingService;

    private static final Object CRM_LOCK = new Object();
    /**
     * Set true before a send task is queued and cleared in that task's finally block, or on the
     * early-return and exception paths of createAndSendCrmBundle.
     */
    private static final AtomicBoolean SENDING_NOW = new AtomicBoolean(false);

    private static final int EVERY_24_HOURS = 24;
    private static final int EVERY_30_DAYS = 30;

    /**
     * Fixed id so the periodic task can be found with getTaskSchedule and is not queued twice.
     */
    private static final String SCHEDULED_TASK_SEND_CRM_EVERY_30_DAYS_UUID = "DD754559458E48AE8F7FD90D22731476";


    /**
     * Stored in the status setting via toString, and the checks below compare against those string
     * forms.
     */
    private enum REGISTER_PRODUCT_STATUS {
        REGISTER_ACCOUNT_COMPLETED, SEND_FIRST_CRM_COMPLETED, SEND_SECOND_CRM_COMPLETED,
    }

    @RunAsMasterTenant
    public void register(final String fullname, final String login, final String email, final String password) throws RegistrationServiceException {
        try {
            synchronized(CRM_LOCK) {
                // Any non-null status counts as registered, including the later send statuses, so
                // registration succeeds only once.
                if(isRegisterAccountCompleted()) {
                    String reason = Lang.get("services.registration.crm.bundle.already.registered");
                    throw new RegistrationServiceException(reason);
                }

                authenticationService.configureDefaultCredentials(fullname, login, email, password);
                settingsService.setValue("system.product.register.status", REGISTER_PRODUCT_STATUS.REGISTER_ACCOUNT_COMPLETED.toString());
            }
        } catch (Exception e) {
            // The already-registered exception thrown above is also caught here and wrapped a
            // second time.
            throw new RegistrationServiceException(e);
        }
    }

    /**
     * Builds a bundle marked for BROWSER transfer, reads the file into memory and has
     * CallHomeDialogService encrypt it, returning the encrypted bytes and the key. The temporary
     * bundle file is deleted in finally even on failure; deleteQuietly also copes with the null
     * left when creation throws.
     */
    public CreateEncodedCrmBundleResponse createEncodedCrmBundle(final User user, final boolean isLast) throws RegistrationServiceException {
        File cbFile = null;
        try {
            CreateCrmBundleRequest request = new CreateCrmBundleRequest()
                .setUser(user)
                .setTransferType(CrmBundleConstants.TRANSFER_TYPE.BROWSER)
                .setOrderType(isLast ? CrmBundleConstants.ORDER_TYPE.LAST : CrmBundleConstants.ORDER_TYPE.INITIAL);

            cbFile = createCrmBundleOperation.run(request);
            final byte[] cbFileContents = FileUtils.readFileToByteArray(cbFile);

            final EncryptDataChunkResponse encryptResponse = callHomeDialogService.encryptDataChunk(cbFileContents);
            return new CreateEncodedCrmBundleResponse()
                .setBundleFileContents(encryptResponse.getEncryptedData())
                .setKey(encryptResponse.getEncryptionKey());
        } catch (Exception e) {
            throw new RegistrationServiceException(e);
        } finally {
            FileUtils.deleteQuietly(cbFile);
        }
    }

    public void createAndSendCrmBundle(final User user, final boolean isLast) throws RegistrationServiceException {
        try {
            synchronized(CRM_LOCK) {
                // An early return here leaves the flag untouched, because it belongs to the send
                // already in progress.
                if(SENDING_NOW.get()) {
                    return; //already sending
                }
                SENDING_NOW.set(true);

                if(isDisableDataCollection()) {
                    // The flag must be reset before returning, or every later send would be
                    // refused as already in progress.
                    SENDING_NOW.set(false);
                    return; // return without taking action
                }

                String nameSendCrm = Lang.get("services.registration.task.send.crm.bundle.now");
                // The task runs later, outside CRM_LOCK, so SENDING_NOW is what covers the gap
                // until it finishes.
                taskExecutorService.queue(nameSendCrm, BasicAccountInfo.createSystem(), factory -> {
                    File cbFile = null;
                    try {
                        final CreateCrmBundleRequest request = new CreateCrmBundleRequest()
                            .setUser(user)
                            .setTransferType(CrmBundleConstants.TRANSFER_TYPE.SERVER)
                            .setOrderType(isLast ? CrmBundleConstants.ORDER_TYPE.LAST : CrmBundleConstants.ORDER_TYPE.INITIAL);


                        cbFile = createCrmBundleOperation.run(request);

                        sendCrmBundleOperation.run(new SendCrmBundleRequest(cbFile));
                        // Marking happens before scheduling so the scheduler sees the new status.
                        // With isLast true the status becomes SEND_SECOND_CRM_COMPLETED and the
                        // 30-day schedule is created; with isLast false it becomes
                        // SEND_FIRST_CRM_COMPLETED and scheduling returns early.
                        markSendCrmBundleCompleted(isLast);

                        scheduleSendCrmBundleEvery30days();
                    } catch (final Exception e) {
                        // Connection failures are logged as a localized message with a
                        // description; any other error is logged in full. Neither is rethrown, and
                        // the status stays unchanged because marking happens only after a
                        // successful send.
                        if(Utils.isConnectionException(e)) {
                            alerter.l7error("services.registration.cannot.send", Utils.getDescription(e));
                            return;
                        }
                        alerter.error(e);
                    } finally {
                        SENDING_NOW.set(false);
                        FileUtils.deleteQuietly(cbFile);
                    }
                });
            }

        } catch (Exception e) {
            // Clears the flag when queueing itself fails, so later sends are not blocked.
            SENDING_NOW.set(false);
            throw new RegistrationServiceException(e);
        }

    }

    public boolean isRegisterAccountCompleted() {
        try {
            String value = settingsService.getValue("system.product.register.status");

            // Only the presence of a value is checked, not which stage it names.
            return value != null;
        } catch (SettingServiceException e) {
            alerter.error(e);
            return false;
        }
    }

    private boolean isSendFirstCrmBundleCompleted() {
        try {
            String value = settingsService.getValue("system.product.register.status");

            // The first send also counts as done once the second has been recorded.
            return REGISTER_PRODUCT_STATUS.SEND_FIRST_CRM_COMPLETED.toString().equals(value)
                || REGISTER_PRODUCT_STATUS.SEND_SECOND_CRM_COMPLETED.toString().equals(value);
        } catch (SettingServiceException e) {
            alerter.error(e);
            return false;
        }
    }

    private boolean isSendSecondCrmBundleCompleted() {
        try {
            String value = settingsService.getValue("system.product.register.status");

            return REGISTER_PRODUCT_STATUS.SEND_SECOND_CRM_COMPLETED.toString().equals(value);
        } catch (SettingServiceException e) {
            alerter.error(e);
            return false;
        }
    }

    private boolean isDisableDataCollection() {

        final LicenseInfoResponse response = licensingService.getLicenseInfo();

        // An unlicensed product disables collection whatever the setting says. The setting
        // defaults to false, so collection stays off unless it is explicitly enabled.
        if(!response.isInstalled()) // disable data collection if product is not licensed
            return true;

        return !settingsService.getBooleanValue("system.product.usage.enable.data.collection", false);
    }

    public boolean isReadyToSendCrmBundle(final User user, final boolean isLast) throws RegistrationServiceException {


        try {
            synchronized(CRM_LOCK) {
                if(isSendSecondCrmBundleCompleted()) { // do not need to check anymore
                    return false;
                }

                if(SENDING_NOW.get()) {
                    return false; //already sending
                }

                String email = user.getEmail();
                String deploymentUuid = configurationInfoService.getProductInstallationUuid();

                if (StringUtils.isEmpty(email) || StringUtils.isEmpty(deploymentUuid)) {
                    return false;
                }

                ProductConfigurationResponse productConfiguration = configurationInfoService.getProductConfiguration();
                // && binds tighter than ||, so this reads (registered and first not sent) or
                // (isLast and first sent and all configured and not multitenant). Example:
                // registered with nothing sent gives true for either isLast. With the first bundle
                // sent, isLast true, all configured and single-tenant, it gives true; with isLast
                // false it gives false.
                return isRegisterAccountCompleted() && !isSendFirstCrmBundleCompleted() ||
                    isLast && isSendFirstCrmBundleCompleted()
                    && productConfiguration.areAllConfigured() && !MultitenancyInfoService.isMultitenancyModeEnabled();
            }
        } catch (Exception e) {
            throw new RegistrationServiceException(e);
        }

    }

    public void markSendCrmBundleCompleted(final boolean isLast) throws Exception {
        // Overwrites the status, so a call with isLast false after the second send would move it
        // back to the first stage.
        settingsService.setValue("system.product.register.status", isLast ? REGISTER_PRODUCT_STATUS.SEND_SECOND_CRM_COMPLETED.toString() : REGISTER_PRODUCT_STATUS.SEND_FIRST_CRM_COMPLETED.toString());
    }

    public void scheduleSendCrmBundleEvery30days() {



        try {
            // The recurring send starts only after the second bundle has been recorded.
            if (!isSendSecondCrmBundleCompleted()) {
                return;
            }

            if(isDisableDataCollection()) {
                return;
            }

            Schedule existsSchedule = taskExecutorService.getTaskSchedule(SCHEDULED_TASK_SEND_CRM_EVERY_30_DAYS_UUID);

            if(existsSchedule != null) { //already scheduled
                return;
            }

            String nameSendCrm = Lang.get("services.registration.task.send.crm.bundle.every.30d");
            String value = settingsService.getValue("system.product.register.last.crm.sent");
            // The last-sent time, when stored, anchors the 30-day period; otherwise no reference
            // time is given.
            DateTime referenceTime = value != null ? DateTime.parse(value) : null;

            final Schedule scheduleSendCrm = Schedule.createPeriodical(SCHEDULED_TASK_SEND_CRM_EVERY_30_DAYS_UUID, nameSendCrm, ScheduleConstants.EveryType.DAY, EVERY_30_DAYS, referenceTime);
		    // queueUnique with the fixed id, combined with the existence check above, keeps a
		    // single periodic task.
		    taskExecutorService.queueUnique(nameSendCrm, BasicAccountInfo.createSystem(), scheduleSendCrm, (TaskClosure) factory -> {
                try {
                    if(isDisableDataCollection()) {
                        return; // return without taking action
                    }

                    // If no master-tenant user has an email, the bundle is sent on behalf of the
                    // system user.
                    User targetUser = authenticationService.getOldestMasterTenantUserWithEmail();
                    if(targetUser == null) {
                        alerter.l7warn("services.registration.using.system.user");

                        targetUser = authenticationService.getSystemUser();
                    }

                    alerter.l7info("services.registration.using.detected.user", targetUser);

                    // Each period goes through createAndSendCrmBundle with isLast true. That path
                    // calls this method again, and the existing-schedule check turns that call
                    // into a no-op.
                    createAndSendCrmBundle(targetUser, true);
                } catch (Exception e) {
                    alerter.error(e);
                }
            });


        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    public void scheduleSendCrmBundleIn24h(final User user) {

        String nameSendCrm = Lang.get("services.registration.task.send.crm.bundle.in.24h");

	    // A random id gives every call its own one-shot schedule 24 hours ahead, so repeated calls
	    // queue separate tasks.
	    final Schedule scheduleSendCrm = Schedule.createPeriodical(UUID.randomUUID(), nameSendCrm, ScheduleConstants.EveryType.HOUR, EVERY_24_HOURS, null).runOnce();

        taskExecutorService.queueUnique(nameSendCrm, BasicAccountInfo.createSystem(), scheduleSendCrm, (TaskClosure) factory -> {
            try {
                // Readiness is evaluated when the task fires, not when it is scheduled.
                if (isReadyToSendCrmBundle(user, true)) {
                    createAndSendCrmBundle(user, true);
                }
            } catch (RegistrationServiceException e) {
                alerter.error(e);
            }
        });

    }

    public boolean checkFakeEmail(String email) {
        // Outside production mode every email is accepted.
        if(VersionService.isProductionMode()) {
            return checkFakeEmailOperation.run(email);
        } else {
            return true;
        }
    }

    public boolean checkUserEmailNonPublic(String email) throws RegistrationServiceException {
        try(InputStream is = publicDomains.getInputStream();) {
            List<String> domainList = Arrays.asList(IOUtils.toString(is, StandardCharsets.UTF_8).replaceAll("\"","").split("\r\n"));
            String emailDomain = email.substring(email.indexOf("@")+1).toLowerCase();
            return !domainList.contains(emailDomain);
        } catch (Exception e) {
            throw new RegistrationServiceException(e);
        }
    }
}
