package com.company.product.api.services.tape.backup.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * A savepoint an incremental savepoint builds on, and one cartridge holding (a part of) it.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TapeParentSavepointDto {

	private Long id;
	private DateTime date;
	private Long tapeCartridgeId;
	private String tapeCartridgeName;
}
