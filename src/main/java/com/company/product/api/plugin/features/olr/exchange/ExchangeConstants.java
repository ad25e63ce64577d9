/*
 * Holds the Exchange enums for search attributes, body types and importance. SEARCH_ATTRIBUTE
 * plugs into searches through OlrSearchAttribute, whose name() each enum constant already
 * provides.
 */
package com.company.product.api.plugin.features.olr.exchange;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;

/**
 * Constants of Exchange item recovery.
 */
public class ExchangeConstants {

	public enum SEARCH_ATTRIBUTE implements OlrSearchAttribute {
		ANY, SUBJECT, FROM, TO, CC, BODY, ATTACHMENT_NAME, SENDER_ADDRESS
	}

	public enum BODY_TYPE {
		PLAIN, TEXT, RTF, HTML
	}

	public enum IMPORTANCE {
		LOW, NORMAL, HIGH
	}
}
