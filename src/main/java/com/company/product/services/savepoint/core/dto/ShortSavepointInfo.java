/*
 * Immutable holder of vid, name, uuid, hwVersion, hwUuid and created; Lombok generates getters and
 * a constructor taking these six fields in declaration order.
 */
package com.company.product.services.savepoint.core.dto;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.joda.time.DateTime;

/**
 * <p> Short savepoint details. </p>
 *
 */
@Getter
@RequiredArgsConstructor
public class ShortSavepointInfo {
   private final String vid;
   private final String name;
   private final String uuid;
   private final Long hwVersion;
   private final String hwUuid;
   private final DateTime created;

}
