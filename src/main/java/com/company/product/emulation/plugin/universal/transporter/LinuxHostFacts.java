package com.company.product.emulation.plugin.universal.transporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * The answer of an emulated transporter to the host information script the product runs on a Linux machine
 * (physical machine discovery): the facts of this machine, read from its /etc, /proc and /sys files, as the
 * KEY=VALUE rows the product parses (OS_NAME, OS_VERSION, HOST_NAME, BIOS_TYPE, BIOS_ID, MEMORY, CPU, DISK, VOLUME,
 * NIC, WORKSTATION; the fields of a row separated by {@value #SEPARATOR}); to the Windows host information script,
 * the same facts in the rows of a Windows machine.
 */
final class LinuxHostFacts {

	static final String SEPARATOR = " @@@ ";

	/**
	 * The workstation indicators of the script: each is a "case" pattern *'word'* matched against the OS name.
	 */
	private static final Pattern INDICATOR = Pattern.compile("\\*'([^']*)'\\*\\)");

	private static final List<String> NOT_DISKS = List.of("loop", "ram", "zram", "sr", "fd", "dm-", "md", "nbd");

	private LinuxHostFacts() {
	}

	/**
	 * Whether the command is the host information script: a shell running a script that prints the OS name and the
	 * host name rows.
	 */
	static boolean isHostInfoScript(final String binary, final String[] arguments) {
		if (binary == null || !binary.endsWith("sh") || arguments == null || arguments.length < 2 || !"-c".equals(arguments[0])) {
			return false;
		}
		final String script = arguments[arguments.length - 1];
		return script != null && script.contains("OS_NAME=") && script.contains("HOST_NAME=");
	}

	/**
	 * The rows answering the script, read from this machine.
	 */
	static String collect(final String script) throws IOException {
		final StringBuilder out = new StringBuilder();
		final Map<String, String> os = osRelease();
		final String osName = os.getOrDefault("NAME", System.getProperty("os.name"));
		row(out, "OS_NAME", osName);
		row(out, "OS_VERSION", os.getOrDefault("VERSION_ID", System.getProperty("os.version")));
		row(out, "HOST_NAME", hostName());
		row(out, "BIOS_TYPE", new File("/sys/firmware/efi").isDirectory() ? "UEFI" : "BIOS");
		row(out, "BIOS_ID", firstReadable("/sys/class/dmi/id/product_uuid", "/etc/machine-id"));
		row(out, "MEMORY", String.valueOf(memoryBytes() / 1048576));
		row(out, "CPU", "UUID=cpu0" + SEPARATOR + "CORES=" + Runtime.getRuntime().availableProcessors() + SEPARATOR + "MODEL=" + cpuModel());
		for (File disk : disks()) {
			final String name = disk.getName();
			row(out, "DISK", "ID=/dev/" + name + SEPARATOR + "NAME=" + name + SEPARATOR + "SIZE=" + sizeBytes(disk)
					+ SEPARATOR + "DRIVER_TYPE=2" + SEPARATOR + "PARTITION_TYPE=" + partitionTable(name)
					+ SEPARATOR + "DISK_CONTROLLER_TYPE=" + controller(disk));
			for (File partition : partitions(disk)) {
				row(out, "VOLUME", "VOLUME_ID=/dev/" + partition.getName() + SEPARATOR + "NAME=/dev/" + partition.getName()
						+ SEPARATOR + "SIZE=" + sizeBytes(partition) + SEPARATOR + "DRIVER_TYPE=2" + SEPARATOR + "DISK_ID=/dev/" + name
						+ SEPARATOR + "PARTITION_UUID=" + StringUtils.defaultString(uevent(partition).get("PARTUUID")));
			}
		}
		for (String[] nic : nics()) {
			row(out, "NIC", "NAME=" + nic[0] + SEPARATOR + "MAC=" + nic[1] + SEPARATOR + "IP=" + nic[2]);
		}
		if (script != null) {
			final Matcher m = INDICATOR.matcher(script);
			while (m.find()) {
				if (!m.group(1).isEmpty() && osName != null && osName.contains(m.group(1))) {
					row(out, "WORKSTATION", "true");
					break;
				}
			}
		}
		return out.toString();
	}

	/**
	 * Whether the command is the host information script of a Windows machine: PowerShell printing the OS name and
	 * the host name rows.
	 */
	static boolean isWindowsHostInfoScript(final String binary, final String[] arguments) {
		final String script = arguments == null || arguments.length == 0 ? null : arguments[arguments.length - 1];
		return binary != null && binary.toLowerCase(Locale.ROOT).startsWith("powershell") && script != null
				&& script.contains("OS_NAME=") && script.contains("HOST_NAME=");
	}

	/**
	 * The facts of this machine in the rows the product reads from a Windows machine: each disk a physical drive,
	 * each partition a volume of it, the memory and CPU rows in their Windows fields; a row of {@code windows} (the
	 * emulated Windows system: OS_NAME, OS_VERSION, ...) replaces the row of this machine with its key. The machine is
	 * the one at the address {@code host}: named by its first label, its BIOS id made from the address.
	 */
	static String collectWindows(final String windows, final String host) throws IOException {
		final StringBuilder out = new StringBuilder();
		final Map<String, String> own = new LinkedHashMap<>();
		for (String line : windows.split("\\r?\\n")) {
			if (line.contains("=") && !line.startsWith("#")) {
				own.put(line.substring(0, line.indexOf('=')), line);
			}
		}
		own.putIfAbsent("HOST_NAME", "HOST_NAME=" + StringUtils.substringBefore(host, "."));
		own.putIfAbsent("BIOS_ID", "BIOS_ID=" + UUID.nameUUIDFromBytes(String.valueOf(host).getBytes(StandardCharsets.UTF_8)));
		final Map<String, String> drives = new LinkedHashMap<>();
		for (String line : collect(null).split("\n")) {
			final String key = line.substring(0, line.indexOf('='));
			final String value = line.substring(key.length() + 1);
			final Map<String, String> f = new LinkedHashMap<>();
			for (String field : value.split(SEPARATOR)) {
				f.put(StringUtils.substringBefore(field, "="), StringUtils.substringAfter(field, "="));
			}
			switch (key) {
				case "MEMORY" -> row(out, key, "SIZE=" + memoryBytes());
				case "CPU" -> row(out, key, "CPU_DEVICE_ID=CPU0" + SEPARATOR + "ARCHITECTURE="
						+ (System.getProperty("os.arch").contains("64") ? (System.getProperty("os.arch").startsWith("aarch") ? 12 : 9) : 0)
						+ SEPARATOR + "CORES=" + f.get("CORES") + SEPARATOR + "MODEL=" + f.get("MODEL") + SEPARATOR + "PROCESSOR_ID=" + f.get("UUID"));
				case "DISK" -> {
					final String drive = "\\\\.\\PHYSICALDRIVE" + drives.size();
					drives.put(f.get("ID"), drive);
					row(out, key, "NAME=" + drive + SEPARATOR + "SIZE=" + f.get("SIZE") + SEPARATOR + "PARTITION_TYPE=" + f.get("PARTITION_TYPE")
							+ SEPARATOR + "DISK_STATUS=Online" + SEPARATOR + "DISK_CONTROLLER_TYPE="
							+ Map.of("SCSI", "BusTypeScsi", "SATA", "BusTypeSata", "NVME", "BusTypeMax").getOrDefault(f.get("DISK_CONTROLLER_TYPE"), "BusTypeUnknown"));
				}
				case "VOLUME" -> row(out, key, "DEVICE_ID=\\\\?\\Volume{" + (StringUtils.isEmpty(f.get("PARTITION_UUID"))
						? UUID.nameUUIDFromBytes(f.get("VOLUME_ID").getBytes(StandardCharsets.UTF_8)) : f.get("PARTITION_UUID")) + "}\\"
						+ SEPARATOR + "SIZE=" + f.get("SIZE") + SEPARATOR + "DRIVER_TYPE=3" + SEPARATOR + "DISK_NAME=" + drives.get(f.get("DISK_ID")));
				default -> out.append(own.getOrDefault(key, line)).append('\n');
			}
		}
		return out.toString();
	}

	private static void row(final StringBuilder out, final String key, final String value) {
		out.append(key).append('=').append(value == null ? "" : value).append('\n');
	}

	private static Map<String, String> osRelease() throws IOException {
		final Map<String, String> values = new LinkedHashMap<>();
		final File file = new File("/etc/os-release");
		if (file.canRead()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				final int eq = line.indexOf('=');
				if (eq > 0) {
					values.put(line.substring(0, eq).trim(), StringUtils.strip(line.substring(eq + 1).trim(), "\"'"));
				}
			}
		}
		return values;
	}

	private static String hostName() throws IOException {
		final String name = firstReadable("/proc/sys/kernel/hostname", "/etc/hostname");
		return StringUtils.isNotBlank(name) ? name : InetAddress.getLocalHost().getHostName();
	}

	private static String firstReadable(final String... paths) {
		for (String path : paths) {
			try {
				final String value = Files.readString(new File(path).toPath(), StandardCharsets.UTF_8).trim();
				if (!value.isEmpty()) {
					return value;
				}
			} catch (IOException e) {
				// not on this machine or not readable: the next one
			}
		}
		return null;
	}

	private static long memoryBytes() throws IOException {
		for (String line : Files.readAllLines(new File("/proc/meminfo").toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("MemTotal:")) {
				return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
			}
		}
		return Runtime.getRuntime().maxMemory();
	}

	private static String cpuModel() throws IOException {
		final File file = new File("/proc/cpuinfo");
		if (file.canRead()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				final int colon = line.indexOf(':');
				if (colon > 0 && (line.startsWith("model name") || line.startsWith("Hardware") || line.startsWith("Model"))) {
					return line.substring(colon + 1).trim();
				}
			}
		}
		return System.getProperty("os.arch");
	}

	/**
	 * The block devices that are disks: not loop, RAM, optical, mapper or RAID devices, and not empty.
	 */
	private static List<File> disks() throws IOException {
		final File[] devices = new File("/sys/block").listFiles();
		if (devices == null) {
			return Collections.emptyList();
		}
		Arrays.sort(devices);
		final List<File> disks = new ArrayList<>();
		for (File device : devices) {
			if (NOT_DISKS.stream().noneMatch(device.getName()::startsWith) && sizeBytes(device) > 0) {
				disks.add(device);
			}
		}
		return disks;
	}

	private static List<File> partitions(final File disk) {
		final File[] partitions = disk.listFiles(f -> new File(f, "partition").isFile());
		if (partitions == null) {
			return Collections.emptyList();
		}
		Arrays.sort(partitions);
		return Arrays.asList(partitions);
	}

	private static long sizeBytes(final File device) throws IOException {
		final String sectors = firstReadable(new File(device, "size").getPath());
		return sectors == null ? 0 : Long.parseLong(sectors) * 512;
	}

	private static Map<String, String> uevent(final File device) {
		final Map<String, String> values = new LinkedHashMap<>();
		final String text = firstReadable(new File(device, "uevent").getPath());
		if (text != null) {
			for (String line : text.split("\n")) {
				final int eq = line.indexOf('=');
				if (eq > 0) {
					values.put(line.substring(0, eq), line.substring(eq + 1));
				}
			}
		}
		return values;
	}

	/**
	 * The bus the disk hangs on, from its device path.
	 */
	private static String controller(final File disk) throws IOException {
		final String path = disk.getCanonicalPath().toLowerCase(Locale.ROOT);
		if (path.contains("/nvme")) {
			return "NVME";
		}
		if (path.contains("/ata")) {
			return "SATA";
		}
		if (path.contains("/virtio")) {
			return "VIRTIO";
		}
		if (path.contains("/host")) {
			return "SCSI";
		}
		return "UNKNOWN";
	}

	/**
	 * gpt or msdos from the disk's first two sectors; "unknown" when the disk cannot be read.
	 */
	private static String partitionTable(final String disk) {
		final byte[] head = new byte[1024];
		try (InputStream in = Files.newInputStream(new File("/dev", disk).toPath())) {
			if (in.readNBytes(head, 0, head.length) < head.length) {
				return "unknown";
			}
		} catch (IOException | SecurityException e) {
			return "unknown";
		}
		if (new String(head, 512, 8, StandardCharsets.US_ASCII).equals("EFI PART")) {
			return "gpt";
		}
		return (head[510] & 0xff) == 0x55 && (head[511] & 0xff) == 0xaa ? "msdos" : "unknown";
	}

	/**
	 * Name, MAC and first IPv4 address of each network card with a device (not loopback or virtual).
	 */
	private static List<String[]> nics() throws IOException {
		final File[] cards = new File("/sys/class/net").listFiles();
		if (cards == null) {
			return Collections.emptyList();
		}
		Arrays.sort(cards);
		final List<String[]> nics = new ArrayList<>();
		for (File card : cards) {
			final String mac = firstReadable(new File(card, "address").getPath());
			if (card.getCanonicalPath().contains("/virtual/") || mac == null || mac.equals("00:00:00:00:00:00")) {
				continue;
			}
			String ip = "";
			final NetworkInterface ni = NetworkInterface.getByName(card.getName());
			if (ni != null) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						ip = address.getHostAddress();
						break;
					}
				}
			}
			nics.add(new String[] {card.getName(), mac, ip});
		}
		return nics;
	}
}
