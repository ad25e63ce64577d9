/*
 * Guest-agent command result, filled by Gson; Lombok adds accessors and toString.
 */
package com.company.product.libs.proxmox.model;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Answer of GET /nodes/{node}/qemu/{vmid}/agent/exec-status.
 */
@Getter
@Setter
@ToString
public class ExecStatus {
	/** 1 once the process ended. */
	private int exited;
	/**
	 * Boxed, so exitcode and signal stay null when the answer omits them.
	 */
	private Integer exitcode;
	private Integer signal;
	@SerializedName("out-data")
	private String outData;
	@SerializedName("err-data")
	private String errData;
}
