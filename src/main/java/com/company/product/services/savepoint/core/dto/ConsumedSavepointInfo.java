/*
 * Immutable holder of an id, a consumed value and a creation time; Lombok generates getters and an
 * id-consumed-created constructor.
 */
package com.company.product.services.savepoint.core.dto;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.joda.time.DateTime;

/**
 * <p> Consumed entity details. </p>
 *
 */
@Getter
@RequiredArgsConstructor
public class ConsumedSavepointInfo {
   private final long id;
   private final long consumed;
   private final DateTime created;
}
