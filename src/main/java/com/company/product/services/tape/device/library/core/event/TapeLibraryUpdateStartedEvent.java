/*
 * Builds the localized title and text of the event raised when discovery of a library begins; only
 * the device name is filled in, as nothing about the outcome is known yet.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

/**
 * Discovery (refresh) of the library started; its progress follows the discovery.
 */
@EventObject(uuid = "F25F1D534E8042D8A958417DE87C8CC5",
        id = "tape.library.update.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryUpdateStartedEvent extends AbstractTapeLibraryEvent {

    public TapeLibraryUpdateStartedEvent(final TapeLibrary tapeLibrary) {
        super(tapeLibrary);
        // Both texts use deviceName, which is inherited from the base event and set by the super
        // call above.
        setL7Title("event.tape.library.update.started.title", deviceName);
        setL7Description("event.tape.library.update.started.text", deviceName);
    }
}
