/*
 * Holds one volume record; the count, size and online fields use wrapper types, so each stays null
 * when a response leaves it out instead of reading as zero or false.
 */
package com.company.product.lib.nimble.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A volume of a Nimble array (/v1/volumes).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class HpeNimbleApiVolumeDto {
    private String id;
    private String name;
    private String serialNumber;
    private Integer snapShotCount;
    private String targetName;
    private Long size;
    private Boolean online;
}
