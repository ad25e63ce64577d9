/*
 * Builds a critical, persistent notification naming an immutability configuration, the
 * repository's desired name and a user name. It links the event to the repository by id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKey;

@EventObject(uuid = "1802d90777214893ac21a2aece76cf2b", id = "error391",
    isTransient = false, isCritical = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError391 extends AbstractRepositoryEvent {
  public EventError391(BackupRepository br, String userName) {
    // This uses the same device-type test as the other immutability notification. Any type other
    // than the one compared yields the retention-lock key.
    I18nKey configuration = i18nKey(
        (BackupRepository.DEVICE_TYPE.NEC_HYDRASTOR == br.getDeviceType()) ? "name.immutability.config.worm" : "name.immutability.config.retention.lock"
    );

    setL7Title("notification.error391.title", configuration, br.getNameDesired());
    setL7Description("notification.error391.text", userName);

    // lParam is inherited; here it is assigned without this, but it is the same field.
    lParam = br.getId();
  }
}
