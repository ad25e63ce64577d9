package com.company.product.api.plugin.features.repository.call;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Outcome of a savepoint export: the files written (paths as the transporter sees them) and their total size.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class ExportSavepointResponse extends RepositoryResponse {

	private List<String> exportedFiles = new ArrayList<>();

	private long exportedSize;
}
