package com.company.product.api.services.inventory.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A node of a job's listing: one object the job processes ({@code sourceVid}), with the job it
 * belongs to.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class JobObjectNodeDto extends InventoryNodeImpl {

    private String jobVid;
    private String sourceVid;
    private String targetVid;
}
