/*
 * Lists the choices the SNMP settings may name, and the defaults used when a setting is unset.
 * SnmpIntegrationService reads stored values with valueOf, so a value must match a constant name
 * exactly.
 */
package com.company.product.services.util.expert.snmp.core;

/**
 * Choices of the SNMP trap integration (events sent as SNMP traps).
 */
public final class SnmpIntegrationConstants {

	private SnmpIntegrationConstants() {
	}

	public enum TRANSPORT {
		UDP,
		TCP
	}

	public enum VERSION {
		V2C,
		V3
	}

	/**
	 * SNMPv3 security levels.
	 */
	public enum SECURITY_LEVEL {
		NO_AUTH_NO_PRIV,
		AUTH_NO_PRIV,
		AUTH_PRIV
	}

	/**
	 * Each is mapped to an snmp4j authentication class in SnmpIntegrationService.createUser, for
	 * example SHA256 to AuthHMAC192SHA256.
	 */
	public enum AUTHENTICATION_PROTOCOL {
		MD5,
		SHA,
		SHA224,
		SHA256,
		SHA384,
		SHA512
	}

	public enum PRIVACY_PROTOCOL {
		DES,
		AES128,
		AES192,
		AES256
	}

	/**
	 * Used by SnmpIntegrationService.loadSettings only when the matching setting is unset.
	 */
	public static final VERSION DEFAULT_VERSION = VERSION.V2C;
	public static final SECURITY_LEVEL DEFAULT_SECURITY_LEVEL = SECURITY_LEVEL.AUTH_PRIV;
	public static final AUTHENTICATION_PROTOCOL DEFAULT_AUTHENTICATION_PROTOCOL = AUTHENTICATION_PROTOCOL.SHA256;
	public static final PRIVACY_PROTOCOL DEFAULT_PRIVACY_PROTOCOL = PRIVACY_PROTOCOL.AES128;
}
