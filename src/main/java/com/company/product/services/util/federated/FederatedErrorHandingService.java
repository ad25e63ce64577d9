package com.company.product.services.util.federated;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;

import org.springframework.stereotype.Service;

@Service
public class FederatedErrorHandingService {

    /**
     * Checks if the error is related to the target repository
     *
     * @param eventId Event id
     * @return true if the error is related to the target repository
     */
    public boolean isErrorRelatedToTargetRepository(NotificationService.ID eventId) {
        // This set overlaps but does not match the switch below. error27, error11, error12 and
        // error113 get specific reasons there but are not counted here. error1 and error50 are
        // counted here but fall to the unknown reason there.
        return eventId == NotificationService.ID.error1 ||
                eventId == NotificationService.ID.error99 ||
                eventId == NotificationService.ID.error100 ||
                eventId == NotificationService.ID.error5 ||
                eventId == NotificationService.ID.error50 ||
                eventId == NotificationService.ID.error85 ||
                eventId == NotificationService.ID.error6 ||
                eventId == NotificationService.ID.error135 ||
                eventId == NotificationService.ID.error7 ||
                eventId == NotificationService.ID.error98 ||
                eventId == NotificationService.ID.error8;
    }

    /**
     * Gets the reason for the federated repository event
     *
     * @param pluginEventId Event id
     * @param reason        Reason
     * @param targetStorage Target storage
     * @return Reason key
     */
    public I18nKey getFederatedRepositoryReason(NotificationService.ID pluginEventId, Object reason, BackupRepository targetStorage) {
        String reasonKey;
        // Switching on a null pluginEventId throws NullPointerException. Any ID without its own
        // case gets the unknown reason key, so adding an ID here changes only its message.
        switch (pluginEventId) {
            case error135:
            // Shares the space message with error135. Of the two, only error135 is also reported
            // as a target-repository error.
            case error27:  // there is not enough space on backup repository
                reasonKey = "event.federated.br.migrate.bo.failed.reason.space";
                break;
            case error99:
            case error100:
                reasonKey = "event.federated.br.migrate.bo.failed.reason.repo.location.not.exist";
                break;
            case error5: // incorrect credentials provided for backup repository
                reasonKey = "event.federated.br.migrate.bo.failed.reason.repo.credentials.incorrect";
                break;
            case error85:  // backup repository is inconsistent
                reasonKey = "event.federated.br.migrate.bo.failed.reason.repo.inconsistent";
                break;
            case error6: // Unable to access backup location /invalid permissions
                reasonKey = "event.federated.br.migrate.bo.failed.reason.repo.permission";
                break;
            case error98:  // backup repository is in use
                reasonKey = "event.federated.br.migrate.bo.failed.reason.repo.used";
                break;
            case error11:
            case error12: // connection to the Transporter lost
                reasonKey = "event.federated.br.migrate.bo.failed.reason.transporter.connection.lost";
                break;
            // error113 joins error7 for the cannot-reach message. Only error7 is treated as a
            // target-repository error.
            case error113:
            case error7: // unable to reach transporter
                reasonKey = "event.federated.br.migrate.bo.failed.reason.transporter.cannot.reach";
                break;
            default:  // unknown reason
                reasonKey = "event.federated.br.migrate.bo.failed.reason.unknown";
                break;
        }
        // targetStorage must not be null. Its name is read for every event, including the
        // unknown-reason branch.
        return Lang.toKey(reasonKey, targetStorage.getName());
    }
}
