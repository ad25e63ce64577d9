/*
 * Builds a persistent tape event about a drive, accepted at debug, info, warning or error
 * severity. It picks one of two localized descriptions depending on whether the device is a
 * standalone drive or belongs to a library.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;

@EventObject(uuid = "93BA262D75364E268AF710A7E3AC7710",
             id = "error211",
             isTransient = false,
             supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                                    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EventError211 extends AbstractTapeEvent
{

    //    ----------------------------------------------------------------------------------------------------------------------------------------

    public EventError211(Job job, TapeDevice tapeDevice, TapeLibraryDrive tapeLibraryDrive)
    {
        super(job, tapeDevice);

        // deviceName and deviceType are inherited fields, read only after the super constructor
        // has received the device.
        setL7Title("notification.error211.title", deviceName);

        // The standalone branch never reads tapeLibraryDrive, so it may be null there; the library
        // branch dereferences it to add the drive index and a localized drive label.
        if (isStandaloneDrive(tapeDevice))
            setL7Description("notification.error211.text.sdrive", deviceName, deviceType);
        else
            setL7Description("notification.error211.text.library", deviceName, deviceType, tapeLibraryDrive.getIndex(),
                             i18nKey("common.type.drive"));
    }
    //    ----------------------------------------------------------------------------------------------------------------------------------------
}
