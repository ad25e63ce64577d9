/*
 * Fills the shared event parameters and related vids from one cartridge when constructed, so each
 * subclass only adds its own title and description keys and the framework reads them through the
 * two interfaces.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

/**
 * Base of the events about a tape cartridge: lParam is the cartridge id, rParam the cartridge type
 * uuid, and the cartridge is the related entity.
 */
public abstract class AbstractTapeCartridgeEvent extends AbstractEvent implements ParameterAware, RelatedEntityAware {

    protected Long lParam;

    protected Long rParam;

    private String[] relatedVids;

    /**
     * The cartridge must not be null, since its id is read directly; rParam comes from a constant,
     * the same for every cartridge.
     */
    protected AbstractTapeCartridgeEvent(final TapeCartridge tapeCartridge) {
        this.lParam = tapeCartridge.getId();
        this.rParam = ResourceConstants.TYPE.TAPE_CARTRIDGE.getTypeUuid();
        setRelatedVids(InventoryTypeService.toVid(tapeCartridge));
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

    @Override
    public String[] getRelatedVids() {
        return relatedVids;
    }

    @Override
    public void setRelatedVids(final String... relatedVids) {
        // Stores the array as passed, replacing the vid set in the constructor.
        this.relatedVids = relatedVids;
    }
}
