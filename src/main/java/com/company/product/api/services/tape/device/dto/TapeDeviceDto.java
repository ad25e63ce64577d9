package com.company.product.api.services.tape.device.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * A tape device (library or standalone drive) as the console shows and edits it. Settings are the
 * desired (edited) values; state, locks and the running operation describe the device now.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TapeDeviceDto {

	/**
	 * What the device is doing, as its state info records it.
	 */
	public enum STATUS {
		NONE,
		UPDATING,
		READING,
		WRITING
	}

	/**
	 * Edit waiting for the device to be attached with it.
	 */
	public enum CHANGE_STATUS {
		NONE,
		CREATE_PENDING,
		CHANGE_PENDING,
		RECREATE_PENDING
	}

	private Long id;
	private String vid;
	private String name;
	private String deviceName;
	private String uuid;
	private String path;
	private Long transporterId;
	private String transporterName;
	private ApiConstants.TAPE_DEVICE_TYPE type;
	private ApiConstants.TAPE_COMPRESSION compression;
	private int blockSize;
	private Long locationId;
	private String locationName;
	private Long offlineLocationId;
	private String offlineLocationName;
	private Long mediaPoolId;
	private String mediaPoolName;

	private int tapeCartridgeCount;
	/**
	 * The only cartridge of the device, when it holds exactly one.
	 */
	private Long tapeCartridgeId;
	private String tapeCartridgeName;
	private Integer slotCount;
	private Integer driveCount;

	private Boolean attached;
	private ApiConstants.STATE state;
	private STATUS status;
	private CHANGE_STATUS changeStatus;
	private boolean wasCreated;
	private boolean wasEdited;
	private boolean wasDiscoveredOnce;
	private boolean preventModification;

	private boolean lockedShared;
	private boolean lockedExclusive;
	private Collection<ApiConstants.LOCK_REASON> lockReasons;
	private DateTime operationStart;
	private long operationStartRelative;
	private int progress;

	private Long alertErrorCode;
	private String alertTitle;
	private String alertDescription;
}
