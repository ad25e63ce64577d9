/*
 * Lombok data holder with chained setters describing one drive by disk id and UUID, label, letter
 * and UUID.
 */
package com.company.product.services.globalsearch.facade.filesystem.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FileIndexingDriveInfoDto {

    private long diskId;
    private String diskUuid;
    private String driveLabel;
    private String driveLetter;
    private String driveUuid;

}
