package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.MappedItem;

import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The source or the target of a job object in a job summary: the item, where it is, its size and
 * state, the networks and storages it is mapped to, and (for targets) its savepoints.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class MappedItemDto implements MappedItem {

    private static final String PATH_SEPARATOR = " > ";

    private String vid;
    private String name;
    private Long sizeKb;
    private ApiConstants.JOB_OBJECT_POWER_STATE powerState;
    private String parentName;
    private String parentVid;
    private Set<String> networks;
    private Set<String> storages;
    /** time of the savepoint the object uses (recovery) or makes (replication) */
    private DateTime savepointTimestamp;
    private Integer savepointCount;
    private DateTime lastSavepointTimestamp;
    private Long journalSize;
    /** recovery point objective in seconds; -1 when there is none */
    private Integer rpo;

    /**
     * Puts a name in front of the parent path, e.g. the vCenter when there are several.
     */
    public MappedItemDto addToParentName(String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            return this;
        }
        parentName = (parentName == null || parentName.isEmpty()) ? prefix : prefix + PATH_SEPARATOR + parentName;
        return this;
    }
}
