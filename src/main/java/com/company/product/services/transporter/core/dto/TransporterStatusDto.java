package com.company.product.services.transporter.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Lombok generates getters and setters, and the setters return this for chaining. The counts are
 * not checked against each other.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TransporterStatusDto {

	private int totalCount;
	// number of tp that can't be accessed now
	private int inaccessibleCount;
	// number of tps that are doing jobs now
	private int workingCount;
	// number of tps that are idle; accessible but with no respective jobs
	private int idleCount;

}
