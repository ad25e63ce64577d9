package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * An attachment of a message; its content is loaded separately from its content file.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class EmailAttachment {

	private String uuid;

	private String name;

	private Long size;

	private boolean inline;

	private String contentId;

	private String contentType;

	private String contentFilename;

	private byte[] content;
}
