/*
 * One guest interface address; Gson maps the hyphenated JSON keys through SerializedName.
 */
package com.company.product.libs.proxmox.model;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An address of a guest network interface.
 */
@Getter
@Setter
@ToString
public class IpAddress {
	@SerializedName("ip-address")
	private String ipAddress;
	@SerializedName("ip-address-type")
	private String ipAddressType;
	/**
	 * Boxed, so it stays null until set.
	 */
	private Integer prefix;
}
