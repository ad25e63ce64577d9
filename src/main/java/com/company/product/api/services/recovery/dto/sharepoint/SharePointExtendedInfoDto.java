/*
 * Extended info for a SharePoint item: its identity, path, size, item type, field map and whether
 * it has attachments. Either one constructor sets all of these, or the chaining setters fill them
 * one by one.
 */
package com.company.product.api.services.recovery.dto.sharepoint;

import java.util.Map;
import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The details of a SharePoint item.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class SharePointExtendedInfoDto extends OlrExtendedInfoDto {

    private String id;
    private String name;
    private String path;
    /**
     * Boxed, so it can be null, whereas attachments is a primitive that defaults to false.
     */
    private Long size;
    /**
     * The constructor keeps the caller's map itself rather than a copy.
     */
    private Map<String, String> fields;
    private String itemType;
    private boolean attachments;

    public SharePointExtendedInfoDto(String id, String name, String path, Long size, Map<String, String> fields, String itemType, boolean attachments) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.size = size;
        this.fields = fields;
        this.itemType = itemType;
        this.attachments = attachments;
    }
}
