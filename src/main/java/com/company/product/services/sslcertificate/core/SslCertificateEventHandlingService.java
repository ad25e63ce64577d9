/*
 * Watches the expiry of the server SSL certificate and its intermediate certificates once a day,
 * with the task set up only when the master tenant is enabled. Each run counts the days left for
 * the main certificate and requests a queued replacement once ten or fewer days remain and none is
 * queued. It then raises, refreshes or clears expiry alarms through the alerter, and calls
 * restoreQueueSslCertificates when no days remain. The same alarm logic then runs for the
 * intermediate certificate that expires first. Whether a replacement is actually generated depends
 * on the queue certificate type setting.
 */
package com.company.product.services.sslcertificate.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.sslcertificate.core.call.GetSslCertificateResponse;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiresAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiresAlarm;
import com.company.product.services.sslcertificate.core.operation.InstallQueueSslCertificateOperation;
import com.company.product.services.sslcertificate.core.operation.InstallSslCertificateOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import jakarta.annotation.PostConstruct;

import java.security.cert.X509Certificate;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SslCertificateEventHandlingService implements TenantLifecycleAware {
    @Autowired @Qualifier("AlerterIct")
    protected Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private SslCertificateService sslCertificateService;

    @Autowired
    private InstallSslCertificateOperation installSslCertificateOperation;

    @Autowired @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private InstallQueueSslCertificateOperation installQueueSslCertificateOperation;

    /**
     * This runs after field injection, so alerter is already set when the instance registers
     * itself as a listener.
     */
    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    //Этот мютод должен запускаться автоматически по расписанию только на мастере
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            final String nameCheckCertExpires = Lang.get("sslcertificate.task.check.certificate.expires");
            // The schedule gets a fresh random id on each call; the task is queued under the
            // localized name with the system account.
            final Schedule scheduleCheckCertExpires = Schedule.createPeriodical(UUID.randomUUID(), nameCheckCertExpires, ScheduleConstants.EveryType.DAY, 1, null).beSilent();
            taskExecutorService.queueUnique(nameCheckCertExpires, BasicAccountInfo.createSystem(), scheduleCheckCertExpires, (TaskClosure) factory -> {
                try {
                    GetSslCertificateResponse response = sslCertificateService.getCurrentSslCertificate();
                    DateTime notAfter = response.getNotAfter();
                    // The +1 counts the current day: a difference of 0 gives 1, so expireDays
                    // drops to 0 or below only once the difference is -1 or less. For example, a
                    // 9-day difference gives 10, which takes the ten-day branch.
                    long expireDays = DatetimeUtils.getDateDifferenceDays(DateTime.now().getMillis(), response.getNotAfter().getMillis()) + 1L;
                    alerter.info(Lang.get("sslcertificate.day.certificate.expires",expireDays));
                    //Генерируем сертификат при уменьшении времени жизни сертификата до 10 дней
                    if (expireDays == 10 && !installQueueSslCertificateOperation.isQueueSslCertificateExist()){
                        createQueueSslCertificate(expireDays);
                    }
                    // Requests a queued certificate on each daily run while fewer than 10 days
                    // remain and none is queued yet.
                    if (expireDays < 10 && !installQueueSslCertificateOperation.isQueueSslCertificateExist()){
                        createQueueSslCertificate(expireDays);
                    }
                    if (expireDays <= 0) {
                        // Earlier alarms of this class are dismissed first, so only the fresh one,
                        // carrying the current expiry date, stays raised.
                        alerter.dismissAlarmsWithName(SslCertificateExpiredAlarm.class);
                        alerter.alarmError(EventConstants.SOURCE.ICT, new SslCertificateExpiredAlarm(notAfter));
                        //создаем из бекапа
                        installQueueSslCertificateOperation.restoreQueueSslCertificates();
                    } else if (expireDays <= CommonConstants.SSL_CERTIFICATE_EXPIRATION_WARNING_DAYS.get(0)) {
                        // The first element of the warning list bounds the warning window. Inside
                        // the window an alarm is raised only when expireDays equals a listed
                        // value, so on other days any existing warning alarm is left as it is.
                        if (CommonConstants.SSL_CERTIFICATE_EXPIRATION_WARNING_DAYS.contains(expireDays)) {
                            alerter.dismissAlarmsWithName(SslCertificateExpiresAlarm.class);
                            alerter.alarmError(EventConstants.SOURCE.ICT, new SslCertificateExpiresAlarm(notAfter));
                        }
                    } else {
                        // Outside the warning window both main-certificate alarm types are
                        // cleared.
                        alerter.dismissAlarmsWithName(SslCertificateExpiresAlarm.class, SslCertificateExpiredAlarm.class);
                    }

                    // This is null when there are no intermediate certificates; intermediate
                    // alarms are then neither raised nor cleared.
                    DateTime earliest = getEarliestIntermediateExpiry();
                    if (earliest != null) {
                        notAfter = earliest;
                        // expireDays and notAfter are reused here for the intermediate
                        // certificate, with the same +1 day count.
                        expireDays = (DatetimeUtils.getDateDifferenceDays(DateTime.now().getMillis(), earliest.getMillis()) + 1L);
                        if (expireDays <= 0) {
                            alerter.dismissAlarmsWithName(SslIntermediateCertificateExpiredAlarm.class);
                            alerter.alarmError(EventConstants.SOURCE.ICT, new SslIntermediateCertificateExpiredAlarm(notAfter));
                        } else if (expireDays <= CommonConstants.SSL_CERTIFICATE_EXPIRATION_WARNING_DAYS.get(0)) {
                            if (CommonConstants.SSL_CERTIFICATE_EXPIRATION_WARNING_DAYS.contains(expireDays)) {
                                alerter.dismissAlarmsWithName(SslIntermediateCertificateExpiresAlarm.class);
                                alerter.alarmError(EventConstants.SOURCE.ICT, new SslIntermediateCertificateExpiresAlarm(notAfter));
                            }
                        } else {
                            alerter.dismissAlarmsWithName(SslIntermediateCertificateExpiresAlarm.class, SslIntermediateCertificateExpiredAlarm.class);
                        }
                    }
                } catch (SslCertificateServiceException e) {
                    // Only this exception is caught and reported; any other exception leaves the
                    // closure uncaught.
                    alerter.error(e);
                }
            });
        }
    }

    /**
     * Scans linearly for the smallest notAfter and returns null for an empty list.
     */
    private DateTime getEarliestIntermediateExpiry() throws SslCertificateServiceException {
        DateTime earliest = null;
        for (X509Certificate certificate : sslCertificateService.getCurrentSslIntermediateCertificates()) {
            DateTime notAfter = new DateTime(certificate.getNotAfter());
            if (earliest == null || notAfter.isBefore(earliest)) {
                earliest = notAfter;
            }
        }
        return earliest;
    }

    /**
     * Logs the days left again, then generates a queued certificate only when the type setting
     * resolves to SELF_SIGNED.
     */
    private void createQueueSslCertificate(long expireDays){
        alerter.info(Lang.get("sslcertificate.day.certificate.expires",expireDays));
        // The stored type name defaults to SELF_SIGNED; valueOf throws IllegalArgumentException
        // for a name that matches no constant of the enum.
        CommonConstants.QUEUE_CERTIFICATE_TYPE queueSslCertType = CommonConstants.QUEUE_CERTIFICATE_TYPE.valueOf(settingsService.getStringValue("system.product.queue.ssl.certificate.type", CommonConstants.QUEUE_CERTIFICATE_TYPE.SELF_SIGNED.name()));
        // Any other type only produces the info message above.
        if (queueSslCertType == CommonConstants.QUEUE_CERTIFICATE_TYPE.SELF_SIGNED) {
            installQueueSslCertificateOperation.generateQueuedSslCertificate();
        }
    }
}
