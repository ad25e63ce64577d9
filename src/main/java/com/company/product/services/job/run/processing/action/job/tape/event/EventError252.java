/*
 * Persistent event that reports an error on a tape cartridge during a given action. The cartridge
 * is linked as the related object, and its name plus the action key fill the title and
 * description.
 */
package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * Not transient, and it supports the DEBUG, ERROR, INFO and WARNING severities.
 */
@EventObject(uuid = "2C909434550134420155013442620014", id = "error252", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants
        .SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EventError252 extends AbstractTapeJobEvent {

    public EventError252(Job job, I18nKey action, TapeCartridge cartridge) {
        super(job);
        // The name is resolved once and reused for both texts.
        String cartridgeName = CommonUtils.getNoneOnEmptyName(cartridge);
        // The title takes the action first and then the name. The description below takes them in
        // the opposite order, so each order must match the placeholders of its own template.
        setL7Title("notification.error252.title", action, cartridgeName);
        setL7Description("notification.error252.text", cartridgeName, action);
        setRelatedVids(InventoryTypeService.toVid(cartridge));
    }

}
