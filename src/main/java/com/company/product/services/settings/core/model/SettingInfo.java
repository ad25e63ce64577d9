package com.company.product.services.settings.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One stored setting: a row of the SETTINGS table (NAME, VALUE). Product-wide settings have no
 * user; a user's own settings carry the user's id. Queries name it "Setting".
 */
@Entity(name = "Setting")
@Table(name = "Settings")
@Access(AccessType.FIELD)
@Getter
@Setter
@ToString(exclude = "value")
@Accessors(chain = true)
public class SettingInfo {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Name", nullable = false, length = 255)
	private String name;

	@Basic
	@Column(name = "Value", length = 65535)
	private String value;

	@Basic
	@Column(name = "UserId")
	private Long userId;
}
