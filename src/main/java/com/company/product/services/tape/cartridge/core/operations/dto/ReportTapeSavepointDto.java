/*
 * Describes one savepoint on a tape for the cartridge report, keeping the raw date beside its
 * formatted text; Lombok setters chain by returning the object.
 */
package com.company.product.services.tape.cartridge.core.operations.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class ReportTapeSavepointDto {
    private String name;

    private DateTime date;

    private String formattedDate;

    private String type;

    private String size;

    private String expirationDate;

    private Long backupObjectId;
}
