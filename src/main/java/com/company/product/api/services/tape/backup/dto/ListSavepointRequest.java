package com.company.product.api.services.tape.backup.dto;

import com.company.product.ui.api.filter.ListRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The savepoint grid's request: the filter plus the vid of the backup object whose savepoints are
 * listed.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class ListSavepointRequest extends ListRequest {

	private String targetVid;
}
