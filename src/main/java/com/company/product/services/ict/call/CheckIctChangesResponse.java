/*
 * Result of an ICT change check: Lombok @Data turns the final list into a required constructor
 * argument with a getter and no setter.
 */
package com.company.product.services.ict.call;

import com.company.product.services.ict.model.IctModificationItem;

import java.util.List;

import lombok.Data;

@Data
public class CheckIctChangesResponse {

    private final List<IctModificationItem> modifications;

}
