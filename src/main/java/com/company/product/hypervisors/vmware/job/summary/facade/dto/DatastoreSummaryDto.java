package com.company.product.hypervisors.vmware.job.summary.facade.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The target datastore of a job as the job summary shows it: free space and size (bytes), where
 * it is and its type.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@Accessors(chain = true)
public class DatastoreSummaryDto {
    private Long free;
    private Long size;
    private String location;
    private String type;
}
