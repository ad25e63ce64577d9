/*
 * Wraps a JOB_ROLE as a notification hint. source() and target() are shortcuts for the two roles,
 * and getText gives the enum name, such as SOURCE.
 */
package com.company.product.api.plugin.factory.services.notification.hints;

import com.company.product.api.plugin.factory.services.notification.NotificationService;

/**
 * Says which side of the job (source or target) a notification concerns.
 */
public class RoleHint implements Hint {

	private final NotificationService.JOB_ROLE role;

	public RoleHint(final NotificationService.JOB_ROLE role) {
		this.role = role;
	}

	public static RoleHint source() {
		return new RoleHint(NotificationService.JOB_ROLE.SOURCE);
	}

	public static RoleHint target() {
		return new RoleHint(NotificationService.JOB_ROLE.TARGET);
	}

	public NotificationService.JOB_ROLE getRole() {
		return role;
	}

	@Override
	public String getText() {
		// String.valueOf keeps a null role from throwing and gives the text null instead.
		return String.valueOf(role);
	}

	@Override
	public String toString() {
		return "RoleHint{" + role + '}';
	}
}
