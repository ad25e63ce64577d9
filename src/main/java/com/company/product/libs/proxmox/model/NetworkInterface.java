package com.company.product.libs.proxmox.model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A guest network interface reported by the QEMU guest agent.
 */
@Getter
@Setter
@ToString
public class NetworkInterface {
	private String name;
	@SerializedName("hardware-address")
	private String hardwareAddress;
	@SerializedName("ip-addresses")
	private List<IpAddress> ipAddresses;
}
