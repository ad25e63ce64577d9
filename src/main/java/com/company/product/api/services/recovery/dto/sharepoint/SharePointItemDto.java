/*
 * A SharePoint item as a recoverable item, adding its field map and an attachments flag.
 */
package com.company.product.api.services.recovery.dto.sharepoint;

import java.util.Map;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An item (list item, document) of a SharePoint site.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class SharePointItemDto extends RecoverableItemDto {

    /**
     * Stored as the caller's map, not a copy.
     */
    private Map<String, String> fields;
    /**
     * Primitive, so an instance made by the no-argument constructor reports false.
     */
    private boolean attachments;

    public SharePointItemDto(Map<String, String> fields, boolean attachments) {
        this.fields = fields;
        this.attachments = attachments;
    }
}
