/*
 * Pairs a title with a numeric identifier, plus an optional vid set afterwards through a chainable
 * setter.
 */
package com.company.product.services.transporter.core.dto;

public class RequestDescription {

	private String title;
	private Long identifier;
	private String vid;

	public RequestDescription(String title, Long identifier) {

		this.title = title;
		this.identifier = identifier;
	}

	public String getTitle() {

		return title;
	}

	public Long getIdentifier() {

		return identifier;
	}

	public String getVid() {

		return vid;
	}

	/**
	 * Returns this so the call can follow the constructor in one expression.
	 */
	public RequestDescription setVid(String vid) {

		this.vid = vid;
		return this;
	}

	/**
	 * The vid is left out of this text.
	 */
	@Override
	public String toString() {

		return "RequestDescription{" +
			"title='" + title + '\'' +
			", identifier=" + identifier +
			'}';
	}
}
