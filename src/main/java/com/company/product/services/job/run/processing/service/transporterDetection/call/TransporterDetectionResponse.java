package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Whether transporters are available for the job's source objects, with a verdict for each
 * transporter that could not be used. A deferred detection means the check is left to the
 * selection of each job object (e.g. transporters are still being deployed).
 */
public class TransporterDetectionResponse {

    public enum REASON {
        CANNOT_PING,
        NOT_ACCESSIBLE,
        OUTDATED,
        HV_TYPE_NOT_SUPPORTED,
        NO_HOST_CONNECTION,
        NO_TRANSPORTER_CONNECTION
    }

    /**
     * Why one transporter cannot be used for the job, as shown in the alarm's details.
     */
    public static class Verdict {
        private String transporterName;
        private Long transporterId;
        private boolean source;
        private REASON reason;

        public Verdict(String transporterName, Long transporterId, boolean source, REASON reason) {
            this.transporterName = transporterName;
            this.transporterId = transporterId;
            this.source = source;
            this.reason = reason;
        }

        public static Verdict sourceTransporterNotAvailable(TransporterHost transporter, REASON reason) {
            return new Verdict(transporter.getName(), transporter.getId(), true, reason);
        }

        public static Verdict targetTransporterNotAvailable(TransporterHost transporter, REASON reason) {
            return new Verdict(transporter.getName(), transporter.getId(), false, reason);
        }

        public String getTransporterName() {
            return transporterName;
        }

        public Long getTransporterId() {
            return transporterId;
        }

        public boolean isSource() {
            return source;
        }

        public REASON getReason() {
            return reason;
        }
    }

    private boolean stopped;
    private boolean deferred;
    private final List<TransporterHost> availableTransporters = new ArrayList<>();
    private final List<Verdict> verdicts = new ArrayList<>();

    public static TransporterDetectionResponse deferredDetection() {
        TransporterDetectionResponse response = new TransporterDetectionResponse();
        response.deferred = true;
        return response;
    }

    public static TransporterDetectionResponse stopped() {
        TransporterDetectionResponse response = new TransporterDetectionResponse();
        response.stopped = true;
        return response;
    }

    public static TransporterDetectionResponse detected(List<TransporterHost> availableTransporters, List<Verdict> verdicts) {
        TransporterDetectionResponse response = new TransporterDetectionResponse();
        response.availableTransporters.addAll(availableTransporters);
        response.verdicts.addAll(verdicts);
        return response;
    }

    /**
     * True when at least one transporter can be used, or when the check is deferred.
     */
    public boolean hasAvailableTransporters() {
        return deferred || !availableTransporters.isEmpty();
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isDeferred() {
        return deferred;
    }

    public List<TransporterHost> getAvailableTransporters() {
        return Collections.unmodifiableList(availableTransporters);
    }

    public List<Verdict> getVerdicts() {
        return Collections.unmodifiableList(verdicts);
    }
}
