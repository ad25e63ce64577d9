/*
 * Builds the localized title and text of the event raised when discovery of a library has
 * finished, filling in the device name and the whole seconds it took.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

/**
 * The library was discovered (refreshed); carries how long it took.
 */
@EventObject(uuid = "2813102AE6984B5A9792F2C48121B557",
        id = "tape.library.updated",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryUpdatedEvent extends AbstractTapeLibraryEvent {

    public TapeLibraryUpdatedEvent(final TapeLibrary tapeLibrary, final int durationSeconds) {
        super(tapeLibrary);
        setL7Title("event.tape.library.updated.title", deviceName);
        // The duration is an int in seconds, passed to the text as given with no rounding or unit
        // change here.
        setL7Description("event.tape.library.updated.text", deviceName, durationSeconds);
    }
}
