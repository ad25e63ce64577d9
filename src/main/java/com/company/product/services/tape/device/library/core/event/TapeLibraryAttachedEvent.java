/*
 * Builds the localized title and text of the event raised once a library is attached, filling in
 * the device name and how many seconds the attach took.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

/**
 * The library was attached; carries how long the attach took.
 */
@EventObject(uuid = "6A42B88CEC2F4344AD36F5B0C6E89B13",
        id = "tape.library.attached",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryAttachedEvent extends AbstractTapeLibraryEvent {

    // super must run first: deviceName, used by both texts below, is an inherited field filled
    // from the library.
    public TapeLibraryAttachedEvent(final TapeLibrary tapeLibrary, final int durationSeconds) {
        super(tapeLibrary);
        setL7Title("event.tape.library.attached.title", deviceName);
        // The duration goes into the text unchanged, so 0 seconds is shown as 0.
        setL7Description("event.tape.library.attached.text", deviceName, durationSeconds);
    }
}
