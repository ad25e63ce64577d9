package com.company.product.hypervisors.physical.bmr.core.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.event.core.model.AbstractEvent;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A bare-metal recovery session of a machine booted from the recovery media: which backup and
 * recovery point it restores, where each backed-up disk goes on the machine, the transporter
 * running on the machine, and the session's progress. Sessions are kept in the ephemeral data
 * under "BMR" and the session uuid.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(exclude = {"customState", "lastEvent"})
public class RecoveryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum STATE {
        /** Created, the recovery not started. */
        NEW,
        RUNNING,
        SUCCEEDED,
        FAILED,
        STOPPED
    }

    private String sessionUuid;
    /** Host name and address of the booted machine. */
    private String host;
    private String ipAddress;
    private String backupObjectVid;
    private String savepointVid;
    /** Backed-up disk identifier to the target disk of the machine. */
    private Map<String, String> disksMapping = new LinkedHashMap<>();
    /** The transporter running on the booted machine. */
    private TransporterHostInfo transporterHostInfo;
    private STATE state = STATE.NEW;
    /** Id of the running recovery's activity, null when none runs. */
    private String restoreId;
    /** Percent done of the running recovery. */
    private int progress;
    /** State the plugin stores between calls. */
    private byte[] customState;
    /** The last event of the session, e.g. why it cannot start. */
    private transient AbstractEvent lastEvent;
}
