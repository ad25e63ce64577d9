/*
 * Builds a critical, persistent notification about an immutability configuration on a backup
 * repository. The feature and device name keys both depend on the repository's device type, and
 * the repository id goes into the inherited lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKey;

@EventObject(uuid = "59b0843dbe3d47b1bd2071e4218f96c4", id = "error370",
    isTransient = false, isCritical = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError370 extends AbstractRepositoryEvent {
  public EventError370(BackupRepository br) {
    // One specific device type picks the first pair of keys. Every other type, including null,
    // falls to the second pair, because the comparison is by reference.
    I18nKey feature = i18nKey(
        (BackupRepository.DEVICE_TYPE.NEC_HYDRASTOR == br.getDeviceType()) ? "name.immutability.config.worm" : "name.immutability.config.retention.lock"
    );
    I18nKey device = i18nKey(
        (BackupRepository.DEVICE_TYPE.NEC_HYDRASTOR == br.getDeviceType()) ? "name.hydrastor" : "name.dellemc"
    );
    // Only a title is set here; the constructor fills no description.
    setL7Title("notification.error370.title", feature, device);

    this.lParam = br.getId();
  }
}
