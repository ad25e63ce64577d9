package com.company.product.services.rts.msad.core.model;

import com.company.product.api.plugin.features.olr.msad.model.MsAdItem;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One Active Directory object as the listing script reports it (read from its JSON response).
 */
@Data
@NoArgsConstructor
public class MsAdItemInfo {

    /**
     * The object's identifier in the mounted directory (its distinguished name).
     */
    private String id;
    private String name;
    private String description;
    private MsAdItem.TYPE type;
    private String typeText;
    private boolean container;

    /**
     * The restorable item shown in the listing; an unknown type becomes OTHER.
     */
    public MsAdItem toItem() {
        MsAdItem item = new MsAdItem()
                .setDescription(description)
                .setType(type == null ? MsAdItem.TYPE.OTHER : type)
                .setTypeText(typeText)
                .setContainer(container);
        item.setIdentifier(id);
        item.setName(name);
        return item;
    }
}
