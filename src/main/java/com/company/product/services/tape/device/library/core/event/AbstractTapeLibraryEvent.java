/*
 * Constructors that hand a tape library, and optionally a cartridge and a job, unchanged to the
 * tape event base. Subclasses call one of them first, so inherited fields such as deviceName are
 * set before their texts are built.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

/**
 * Base of the events about a tape library (and a cartridge in it).
 */
public abstract class AbstractTapeLibraryEvent extends AbstractTapeEvent {

    protected AbstractTapeLibraryEvent(final TapeLibrary tapeLibrary) {
        super(tapeLibrary);
    }

    protected AbstractTapeLibraryEvent(final TapeLibrary tapeLibrary, final TapeCartridge tapeCartridge) {
        super(tapeLibrary, tapeCartridge);
    }

    /**
     * The job comes first here, in the same order as the base constructor this forwards to.
     */
    protected AbstractTapeLibraryEvent(final Job job, final TapeLibrary tapeLibrary, final TapeCartridge tapeCartridge) {
        super(job, tapeLibrary, tapeCartridge);
    }
}
