package com.company.product.services.bandwidth.core.call;

import org.joda.time.DateTime;

/**
 * Order in which queued bandwidth requests are served: earlier requests first; the index breaks
 * ties between requests of the same time.
 */
public interface RequestPriority extends Comparable<RequestPriority> {

    DateTime getTimestamp();

    Integer getIndex();
}
