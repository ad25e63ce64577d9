/*
 * Holds one snapshot record, tied to its volume through volId; every field is a nullable string,
 * and Lombok's chained setters return the object for fluent filling.
 */
package com.company.product.lib.nimble.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A snapshot of a Nimble volume (/v1/snapshots).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class HpeNimbleApiSnapshotDto {
    private String id;
    private String name;
    private String volId;
    private String serialNumber;
    private String targetName;
    private String description;
}
