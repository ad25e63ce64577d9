/*
 * Defines a persistent tape-library event that may carry info, warning or error severity. Its
 * localized title names the cartridge, and its description names a component, the library and the
 * device type.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.utils.CommonUtils;

@EventObject(uuid = "2C905082323F547201323F5AAB120023",
             id = "error181",
             isTransient = false,
             supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                                    PlatformEventConstants.SEVERITY.WARNING})
public class EventError181 extends AbstractTapeLibraryEvent
{

    //    ----------------------------------------------------------------------------------------------------------------------------------------

    public EventError181(Job job, TapeLibrary tapeLibrary, TapeCartridge tapeCartridge, I18nKey componentName)
    {
        super(job, tapeLibrary, tapeCartridge);

        // getNoneOnEmptyName supplies the cartridge label, so the title still gets a value when
        // the cartridge name is empty.
        setL7Title("notification.error181.title", CommonUtils.getNoneOnEmptyName(tapeCartridge));
        // deviceType is an inherited field read after super(...) has run, and tapeLibrary must not
        // be null because getName is called on it.
        setL7Description("notification.error181.text", componentName, tapeLibrary.getName(), deviceType);
    }
}
