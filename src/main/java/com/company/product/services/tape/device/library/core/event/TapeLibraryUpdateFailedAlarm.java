/*
 * Builds the localized alarm raised when discovery of a library fails, naming the device and the
 * failure reason in its text.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.utils.StringUtils;

/**
 * Discovery (refresh) of the library failed.
 */
@EventObject(uuid = "2B610E4E6335456CBFE5BEF0F176C174",
        id = "tape.library.update.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryUpdateFailedAlarm extends AbstractTapeLibraryEvent {

    public TapeLibraryUpdateFailedAlarm(final TapeLibrary tapeLibrary, final String reason) {
        super(tapeLibrary);
        setL7Title("event.tape.library.update.failed.title", deviceName);
        // A null reason is replaced by the localized key that points to the logs. A given reason
        // is first passed through StringUtils.removeLastDots before it goes into the text.
        setL7Description("event.tape.library.update.failed.text", deviceName,
                reason == null ? i18nKey("common.reason.logs") : StringUtils.removeLastDots(reason));
    }
}
