/*
 * Holds the parameters for locking one transporter host for processing: the host, the lock owner,
 * the reason, and three switches for exclusivity, binding to the thread and waking the
 * transporter. A caller can fill an empty instance through chained setters, each of which returns
 * the same object, or set everything at once through the six-argument constructor.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter @Accessors(chain = true) @Getter @NoArgsConstructor
public class LockTransporterForProcessingRequest {
    private TransporterHost transporterHost;
    private LockOwner owner;
    private LockingConstants.LOCK_REASON lockReason;
    private boolean exclusive;
    private boolean bindToThread;
    private boolean wakeupTransporter;

    /**
     * Assigns every field with no checks, so a null host or owner is stored as given.
     */
    public LockTransporterForProcessingRequest( TransporterHost transporterHost,
                                                LockOwner owner,
                                                LockingConstants.LOCK_REASON lockReason,
                                                boolean exclusive,
                                                boolean bindToThread,
                                                boolean wakeupTransporter) {
        this.transporterHost = transporterHost;
        this.owner = owner;
        this.lockReason = lockReason;
        this.exclusive = exclusive;
        this.bindToThread = bindToThread;
        this.wakeupTransporter = wakeupTransporter;
    }
}
