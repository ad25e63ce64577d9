/*
 * Request body for taking a snapshot: the two-argument constructor sets the volume and snapshot
 * name, and the chained setters fill in the optional flags and description, which otherwise stay
 * null.
 */
package com.company.product.lib.nimble.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A snapshot to take of a volume (POST /v1/snapshots).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class CreateSnapshotCommand {
    private String volId;
    private String name;
    private Boolean online;
    private Boolean writable;
    private String description;

    public CreateSnapshotCommand(String volId, String name) {
        this.volId = volId;
        this.name = name;
    }
}
