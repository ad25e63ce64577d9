/*
 * Response carrying a total repository count together with one repository status DTO, set through
 * the all-arguments constructor or the chainable setters.
 */
package com.company.product.services.backup.repository.call;

import com.company.product.services.backup.repository.dto.RepositoryStatusDto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class GetRepositoryStatusStatisticResponse {
    private int totalCount;
    private RepositoryStatusDto repoStatus;
}
