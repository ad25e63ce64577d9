/*
 * Carries an Office365RecoveryRequest and a skipped item count along with the inherited session
 * request. Lombok generates the other accessors, equals and hashCode.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Office365RecoveryDto extends RecoveryDto {
    private Office365RecoveryRequest office365RecoveryRequest;
    // compared and hashed before the request
    @EqualsAndHashCode.Include(rank = 1)
    private Integer skippedItemsCount;

    @Override
    public Office365RecoveryDto setSessionRequest(SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
        return this;
    }

    /**
     * Writing these accessors by hand stops Lombok from generating its own. As a result, this
     * setter returns void and cannot be chained like the others.
     */
    public Integer getSkippedItemsCount() {
        return skippedItemsCount;
    }

    public void setSkippedItemsCount(Integer skippedItemsCount) {
        this.skippedItemsCount = skippedItemsCount;
    }

    /**
     * Uses the runtime class's simple name, so a subclass prints its own name. The skipped item
     * count is left out of the output.
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName() +
                "{" + "sessionRequest=" + sessionRequest +
                ",\n office365RecoveryRequest=" + office365RecoveryRequest +
                '}';
    }
}
