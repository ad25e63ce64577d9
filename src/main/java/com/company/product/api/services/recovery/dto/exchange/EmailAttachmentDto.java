/*
 * Describes one attachment: its id, name and size, whether it is inline with its content id, its
 * content type and its bytes. The constructor sets all seven fields.
 */
package com.company.product.api.services.recovery.dto.exchange;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An attachment of an Exchange mail or calendar item.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class EmailAttachmentDto {

    private String uuid;
    private String name;
    private Long size;
    private boolean inline;
    private String contentId;
    private String contentType;
    /**
     * Lombok's toString renders this array element by element, so printing an attachment prints
     * every byte.
     */
    private byte[] content;

    public EmailAttachmentDto(String uuid, String name, Long size, boolean inline, String contentId, String contentType, byte[] content) {
        this.uuid = uuid;
        this.name = name;
        this.size = size;
        this.inline = inline;
        this.contentId = contentId;
        this.contentType = contentType;
        this.content = content;
    }
}
