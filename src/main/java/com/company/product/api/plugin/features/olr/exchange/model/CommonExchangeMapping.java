package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * An item in a recovery mapping with its details: one entry of the flat list an Exchange listing
 * script returns, whatever its kind ({@link #type}); the item classes are built from it. Times are
 * milliseconds since the epoch (UTC).
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class CommonExchangeMapping {

	/**
	 * The kind of entry a listing returns.
	 */
	public enum TYPE {
		MAIL, CONTACT, MAILBOX_AS_CONTACT, APPOINTMENT, FOLDER, TASK, NOTE, OTHER
	}

	private TYPE type;

	private String identifier;

	private String name;

	private String path;

	private String parentFolderPath;

	private Long size;

	private String subject;

	private String from;

	private String to;

	private String organizer;

	private Long timestamp;

	private Long start;

	private Long end;

	private String location;

	private String attendees;

	private String categories;

	private boolean read;

	private boolean attachments;

	private boolean outgoing;

	private boolean flagged;

	private boolean reminder;

	private int flags;

	private ExchangeConstants.IMPORTANCE importance;

	private String emailAddress;

	private String businessPhone;

	private String cellPhone;

	/**
	 * For folders: the folder's id and, for well-known folders (Inbox, Sent Items...), their name.
	 */
	private String uuid;

	private Folder.TYPE folderType;

	private String wellKnownName;

	private CommonExchangeExtendedInfoMapping info;
}
