/*
 * Mutable carrier for self-backup settings; Lombok generates getters, toString and setters that
 * return this, so calls can be chained.
 */
package com.company.product.services.selfbackup.core.call;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Setter
@Getter
@ToString
@Accessors(chain = true)
public class ApplySettingsRequest {

    private boolean allRepositories;
    private String schedule;
    private int retention;
    private List<Long> repositoryIds;
    private Long encryptionPasswordId;
    private boolean includeFileIndexingData;
}
