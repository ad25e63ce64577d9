/*
 * Reports a failed cleaning run as a persistent event with error, warning or info severity. Its
 * description names the drive index, the cartridge and a reason, and both the cartridge and the
 * drive are recorded as related objects.
 */
package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;

@EventObject(uuid = "17A5CFB0D748414CA2F7C33642B7A8E5",
             id = "tape.library.clean.cartridge.failed.event",
             isTransient = false,
             supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                                    PlatformEventConstants.SEVERITY.INFO})
public class TapeLibraryCleanCartridgeFailedEvent extends AbstractTapeEvent
{
    //--------------------------------------------------------------------------------------------------------------------------------------------

    public TapeLibraryCleanCartridgeFailedEvent(TapeCartridge tapeCartridge,
                                                TapeLibraryDrive tapeLibraryDrive,
                                                String reason)
    {
        // Only the implicit no-argument super constructor runs, so unlike the erase, read, scan
        // and write events no operation id, initiator or user is passed.
        setL7Title("event.te.clean.failed.title");

        // tapeLibraryDrive must be non-null for getIndex; a null reason is replaced by a localized
        // key pointing to the logs, otherwise the reason goes through removeLastDots.
        setL7Description("event.te.clean.failed.text", tapeLibraryDrive.getIndex(), CommonUtils.getNoneOnEmptyName(tapeCartridge),
                         reason != null ? StringUtils.removeLastDots(reason) : i18nKey("common.reason.logs"));

        // Both objects are turned into ids with InventoryTypeService.toVid and attached as related
        // ids of the event.
        setRelatedVids(InventoryTypeService.toVid(tapeCartridge), InventoryTypeService.toVid(tapeLibraryDrive));
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------
}
