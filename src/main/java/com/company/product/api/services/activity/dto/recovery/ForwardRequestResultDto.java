/*
 * Stores what an e-mail forward of recovered items needed so the activity can be run again: the
 * recipients, subject and body, the items by name and path, and the packing, encoding and
 * source-type settings. Lombok generates getters, setters that return this for chaining, and
 * equals and hashCode that ignore the inherited fields.
 */
package com.company.product.api.services.activity.dto.recovery;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.recovery.call.FileRecoverPathObjects;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A recovery activity that forwarded items by e-mail, to be run again: the message and the items.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@Accessors(chain = true)
public class ForwardRequestResultDto extends AbstractActivityDetailDto {

    private String sessionUuid;
    private ApiConstants.ACTIVITY_RECOVERY_TYPE type;
    private String to;
    private String cc;
    private String subject;
    private String body;
    private List<String> names;
    private List<String> paths;
    /**
     * Boxed, so it reads null until it is set, unlike a primitive flag.
     */
    private Boolean pack;
    private ApiConstants.ACTIVITY_ENCODING encoding;
    private ApiConstants.HvType hvType;
    private ApiConstants.BACKUP_OBJECT_SOURCE_TYPE backupObjectSourceType;
    private Map<String, String> options;
    private List<FileRecoverPathObjects> pathObjects;
}
