package com.company.product.api.plugin.features.realtime.replication;

import com.company.product.api.plugin.features.realtime.replication.call.AttachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DetachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeResponse;
import com.company.product.api.plugin.features.realtime.replication.call.RealtimeRequest;
import com.company.product.api.plugin.features.realtime.replication.call.RealtimeResponse;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointResponse;
import com.company.product.api.plugin.features.realtime.replication.call.StopRecoveryRequest;
import com.company.product.api.plugin.features.realtime.replication.call.StopRecoveryResponse;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;

import java.util.List;

/**
 * Talks to one real-time replication component: the IO filter daemon of an ESXi host (data capture) or the
 * journal service of a transporter (journals of replicas).
 */
public interface RealtimeReplicationService {

	/**
	 * Finds the host of the component again, for example after the source machine moved to another host;
	 * null when it cannot be found.
	 */
	@FunctionalInterface
	interface HostDetector {
		RealtimeReplicationHostInfo detect();
	}

	/**
	 * Sends a request and returns the component's response, of the type that belongs to the request.
	 */
	<T extends RealtimeResponse> T sendRequest(RealtimeRequest request) throws GenericException;

	/**
	 * Stops a recovery session; used while cleaning up, so it does not look the host up again.
	 */
	StopRecoveryResponse sendRequestToCleanup(StopRecoveryRequest request) throws GenericException;

	void attachJournalDisks(AttachJournalDisksRequest request) throws GenericException;

	/**
	 * @return the paths of the detached disks
	 */
	List<String> detachJournalDisks(DetachJournalDisksRequest request) throws GenericException;

	GetJournalExtentsResponse getJournalExtents(GetJournalExtentsRequest request) throws GenericException;

	GetJournalRecoveryPointResponse getJournalRecoveryPoint(GetJournalRecoveryPointsRequest request) throws GenericException;

	GetJournalSizeResponse getJournalSize(GetJournalSizeRequest request) throws GenericException;

	SaveReferencePointResponse saveReferencePointToJournalExtent(SaveReferencePointRequest request) throws GenericException;
}
