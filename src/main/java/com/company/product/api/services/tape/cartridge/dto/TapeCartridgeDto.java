package com.company.product.api.services.tape.cartridge.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * A tape cartridge as the console shows it: identity, contents, where it is and its space. The
 * nested enums mirror the server's cartridge enums constant for constant.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TapeCartridgeDto {

	public enum STATUS {
		ONLINE, OFFLINE, MOVING, SCANNING, READING, WRITING, ERASING, CLEANING
	}

	public enum CONTENTS {
		EMPTY, SUPPORTED, ALIEN, UNKNOWN
	}

	public enum TYPE {
		RW, RO, WORM, READ_ONLY, CLEANING
	}

	public enum STATE {
		NEW, AVAILABLE, BACKUP, BACKUP_OLD, FULL, ALIEN_DATA, UNKNOWN
	}

	public enum STATE_INFO {
		OK, WARNING, ERROR, INACCESSIBLE
	}

	private Long id;
	private String vid;
	private String name;
	private String barcode;
	private String uuid;
	private TYPE type;
	private CONTENTS contents;
	private STATE state;
	private STATE_INFO stateInfo;
	private STATUS status;
	private Long capacity;
	private Long freeSpace;
	private Long usedSpace;
	private Integer blockSize;
	private boolean markedAsFree;
	private Long deviceId;
	private String deviceVid;
	private String deviceName;
	private Long mediaPoolId;
	private String mediaPoolName;
	private Long locationId;
	private String locationName;
	/**
	 * Index of the library slot or drive holding the cartridge, when it is in one.
	 */
	private Integer slotIndex;
	private Integer driveIndex;
	private DateTime lastWritten;
	private DateTime overwritableAfter;
}
