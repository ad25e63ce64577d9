/*
 * Response wrapping a single storage statistic DTO, built through the all-arguments constructor
 * and changeable through chainable accessors.
 */
package com.company.product.services.backup.repository.call;

import com.company.product.services.backup.repository.dto.StorageStatisticDto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class GetStorageStatisticResponse {
    private StorageStatisticDto storageStatisticDto;
}
