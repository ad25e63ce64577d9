package com.company.product.services.realtime;

import com.company.product.services.realtime.dto.CollectLogRequest;
import com.company.product.services.realtime.dto.CollectLogResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;

/**
 * Collects the logs of the real-time replication components (ESXi I/O filter daemons and journal
 * service transporters) for a support bundle. CollectIOFilterLogsService implements it.
 */
public interface RealtimeReplicationLogsService {

    CollectLogResponse run(CollectLogRequest request) throws TransporterServiceException;
}
