/*
 * Request that wraps the single database to refresh. The all-args constructor lets the discovery
 * service build it inline from the database it is given before handing it to the refresh
 * operation.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.request.AbstractRequest;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class RefreshOracleRmanDatabaseRequest extends AbstractRequest {
    private OracleRmanDatabase oracleRmanDatabase;
}
