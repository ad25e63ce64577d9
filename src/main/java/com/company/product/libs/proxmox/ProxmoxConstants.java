package com.company.product.libs.proxmox;

/**
 * Constants of the program's own Proxmox VE REST client.
 */
public class ProxmoxConstants {

	/** Default port of the Proxmox VE API (pveproxy). */
	public static final int DEFAULT_PORT = 8006;

	/** Base path of the JSON API. */
	public static final String API_BASE_PATH = "/api2/json";

	/**
	 * Answers of the API the program tells apart: the HTTP status code (value) and the text that
	 * Proxmox puts in the status line reason (key).
	 */
	public enum API_RESPONSE_CODE {
		OK("OK", 200),
		NO_QEMU_AGENT_CONFIGURED("No QEMU guest agent configured", 500),
		NO_QEMU_AGENT_RUNNING("QEMU guest agent is not running", 500);

		private final String key;
		private final int value;

		API_RESPONSE_CODE(String key, int value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public int getValue() {
			return value;
		}
	}
}
