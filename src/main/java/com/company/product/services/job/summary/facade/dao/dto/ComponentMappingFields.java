package com.company.product.services.job.summary.facade.dao.dto;

import com.company.product.services.job.management.core.model.ComponentMapping;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The columns of a component mapping that job summaries need: its id, the source component and
 * whether it is mapped or skipped.
 */
@Getter
@ToString
@AllArgsConstructor
public class ComponentMappingFields {

    private final Long id;
    private final String sourceVid;
    private final ComponentMapping.MAPPING_TYPE type;

    public boolean isSkipped() {
        return type == ComponentMapping.MAPPING_TYPE.SKIP;
    }
}
