/*
 * Report of a transporter on its physical host, with nested types for processors, disks, volumes,
 * network adapters and video adapters. Each list field starts as an empty ArrayList under both
 * constructors, so an unfilled report has empty lists rather than null. Success and failure share
 * one class, and isAvailable looks only at transporterError, not at errorMessage.
 */
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * What a transporter found out about the physical machine it runs on: operating system, firmware, memory, processors, disks, volumes, network adapters and video adapters; or why it could not.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class CollectHostInfoResponse {

	private OS_TYPE osType;

	private String osName;

	private String osVersion;

	private String osDisplayVersion;

	private String hostName;

	private String biosId;

	private BIOS_TYPE biosType;

	/**
	 * Primitive long, so an unset memory size reads as 0.
	 */
	private long memorySize;

	private String memoryType;

	private String errorMessage;

	private TransporterConstants.TRANSPORTER_CONNECTION_ERROR transporterError;

	private List<Cpu> cpus = new ArrayList<>();

	private List<Disk> disks = new ArrayList<>();

	private List<Volume> volumes = new ArrayList<>();

	private List<Nic> nics = new ArrayList<>();

	private List<VideoAdapter> videoAdapters = new ArrayList<>();

	public enum OS_TYPE {
		WINDOWS, LINUX
	}

	public enum BIOS_TYPE {
		BIOS, UEFI
	}

	@Data
	@Accessors(chain = true)
	@NoArgsConstructor
	public static class Cpu {
		private String uuid;
		private String deviceId;
		private String processorId;
		private String name;
		private String model;
		private String architecture;
		private int coreCount;
	}

	@Data
	@Accessors(chain = true)
	@NoArgsConstructor
	public static class Disk {
		public enum TYPE {
			BASIC, DYNAMIC, UNKNOWN
		}

		public enum CONTROLLER_TYPE {
			IDE, SATA, SCSI, PVSCSI, NVME, UNKNOWN
		}

		private String id;
		private String uuid;
		private String name;
		private Long size;
		private TYPE type;
		private CONTROLLER_TYPE controllerType;
		private String bootRecordType;
		private String status;
		private boolean cluster;
		private boolean csv;
		private boolean nakivoManaged;
		/**
		 * Each disk keeps its own volume list, apart from the top-level volumes list, and nothing
		 * here keeps the two in step.
		 */
		private List<Volume> volumes = new ArrayList<>();
	}

	@Data
	@Accessors(chain = true)
	@NoArgsConstructor
	public static class Volume {
		public enum TYPE {
			PHYSICAL, LOGICAL, UNKNOWN
		}

		private String uuid;
		private String name;
		private String path;
		private Long size;
		private TYPE type;
		private String typeName;
		private String fileSystem;
		private String fileSystemVersion;
		private String diskId;
		private String diskIdentifier;
		private String driveLetter;
		private String layout;
		private String status;
		private boolean boot;
		private boolean hasLvmVolume;
		private List<String> physicalVolumes = new ArrayList<>();

		/**
		 * Adds the name of a physical volume of this logical volume.
		 */
		public Volume addPhysicalVolume(final String physicalVolume) {
			// Appends without checking for duplicates or null, and returns this so calls chain
			// like the Lombok setters; if setPhysicalVolumes was given null, this add throws a
			// NullPointerException.
			physicalVolumes.add(physicalVolume);
			return this;
		}
	}

	@Data
	@Accessors(chain = true)
	@NoArgsConstructor
	public static class Nic {
		private String uuid;
		private String name;
		private String mac;
		private String ip;
	}

	@Data
	@Accessors(chain = true)
	@NoArgsConstructor
	public static class VideoAdapter {
		private String deviceId;
		private String vendor;
		private String model;
		private long memorySize;
	}

	/**
	 * A response that only says why nothing was collected.
	 */
	public CollectHostInfoResponse(final String errorMessage) {
		// Sets only the message; transporterError stays null, so isAvailable returns true for a
		// response built this way.
		this.errorMessage = errorMessage;
	}

	/**
	 * Whether the transporter answered.
	 */
	public boolean isAvailable() {
		// True whenever no connection error is set, even if errorMessage holds a failure text.
		return transporterError == null;
	}
}
