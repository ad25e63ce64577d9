/*
 * Carries the values for changing one savepoint's details: the savepoint's id, its protection
 * policy, expiry time and description, with Lombok-generated accessors whose setters return this
 * for chaining.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data
@Accessors(chain = true)
public class UpdateSavepointInfoRequest {
    private Long savepointId;
    private Savepoint.PROTECTED_POLICY protectedPolicy;
    private DateTime expired;
    private String description;
}
