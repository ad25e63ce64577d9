package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Base of the requests to a real-time replication component: the request id and the host it concerns.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class RealtimeRequest {

	private String id;

	private String host;
}
