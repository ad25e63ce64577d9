/*
 * Plain holder of host figures: a hardware version string and five int counts, where the socket
 * and VM counts also have separate ForRtr variants. Setters return this for chaining and do no
 * validation, so negative counts pass through; unset counts read 0 and an unset hwVersion reads
 * null.
 */
package com.company.product.services.hypervisor.core.dto;

public class HostInfo {
	private String hwVersion;
	private int socketCount;
	private int vmCount;
	private int socketCountForRtr;
	private int vmCountForRtr;
	private int vmTemplateCount;

	public HostInfo() {
	}

	public String getHwVersion() {
		return hwVersion;
	}

	public HostInfo setHwVersion(String hwVersion) {
		this.hwVersion = hwVersion;
		return this;
	}

	public int getSocketCount() {
		return socketCount;
	}

	public HostInfo setSocketCount(int socketCount) {
		this.socketCount = socketCount;
		return this;
	}

	public int getVmCount() {
		return vmCount;
	}

	public HostInfo setVmCount(int vmCount) {
		this.vmCount = vmCount;
		return this;
	}

	public int getVmTemplateCount() {
		return vmTemplateCount;
	}

	public HostInfo setVmTemplateCount(int vmTemplateCount) {
		this.vmTemplateCount = vmTemplateCount;
		return this;
	}

	public int getSocketCountForRtr() {
		return socketCountForRtr;
	}

	public HostInfo setSocketCountForRtr(final int socketCountForRtr) {
		this.socketCountForRtr = socketCountForRtr;
		return this;
	}

	public int getVmCountForRtr() {
		return vmCountForRtr;
	}

	public HostInfo setVmCountForRtr(final int vmCountForRtr) {
		this.vmCountForRtr = vmCountForRtr;
		return this;
	}

	@Override
	public String toString() {
		// Puts each field on its own line, so a host with hwVersion unset and vmCount 3 prints
		// hwVersion=null and vmCount=3 on separate lines; vmTemplateCount comes last although its
		// accessors sit earlier.
		return "HostInfo{" +
				"\n hwVersion=" + hwVersion +
				",\n socketCount=" + socketCount +
				",\n vmCount=" + vmCount +
				",\n socketCountForRtr=" + socketCountForRtr +
				",\n vmCountForRtr=" + vmCountForRtr +
				",\n vmTemplateCount=" + vmTemplateCount +
				'}';
	}
}
