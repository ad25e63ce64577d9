package com.company.product.api.services.globalsearch.dto.shared;


import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A job shown with a found item (the jobs that process it or replicate to it).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class JobItemDto {

    private Long id;
    private String vid;
    private String name;
    private String type;
    private String hvType;
    private boolean enabled;
    /**
     * Whether the item is the job's source (rather than its target).
     */
    private boolean source;
}
