package com.company.product.lib.nimble.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A volume to clone from a snapshot (POST /v1/volumes with clone=true).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class CloneVolumeCommand {
    private String name;
    private String baseSnapId;
    private Boolean online;

    public CloneVolumeCommand(String name, String baseSnapId) {
        this.name = name;
        this.baseSnapId = baseSnapId;
    }
}
