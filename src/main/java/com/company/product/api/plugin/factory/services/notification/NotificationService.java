package com.company.product.api.plugin.factory.services.notification;


/**
 * Identifiers and kinds of the notifications a plugin raises through its PluginEventListener.
 */
public interface NotificationService {

	/**
	 * Notification identifiers. errorN are the generic plugin notifications; bmN (backup migration) and bmrN
	 * (bare-metal recovery) are the identifiers the product's integrations turn them into; empty is no notification.
	 */
	enum ID {
		empty,
		error1, error2, error5, error6, error7, error8, error10, error11, error12, error13, error16, error17, error18,
		error20, error27, error34, error40, error50, error85, error98, error99, error100, error113, error130, error135,
		error160, error161, error162, error163, error164, error165, error166, error167, error177, error188, error228,
		error291, error324, error325,
		bm012, bm013, bm014, bm015, bm016, bm017, bm018,
		bmr3, bmr4, bmr7, bmr8, bmr9, bmr10, bmr11, bmr12, bmr13, bmr14, bmr15, bmr16, bmr17
	}

	enum SEVERITY {
		INFO, WARNING, ERROR
	}

	/**
	 * Side of a job a notification concerns.
	 */
	enum JOB_ROLE {
		SOURCE, TARGET
	}
}
