package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationMetadataService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the localization operations: logging and the metadata of the localization modules.
 */
public abstract class AbstractLocalizationOperation {

	@Autowired
	@Qualifier("AlerterMain")
	protected Alerter alerter;

	@Autowired
	protected ExpertLocalizationMetadataService expertLocalizationMetadataService;
}
