/*
 * Pairs a Joda DateTime with a size; Lombok supplies equals, hashCode, toString and chainable
 * setters.
 */
package com.company.product.services.backup.object.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@NoArgsConstructor
@Data
@Accessors(chain = true)
public class BackupSizeInfo {
    private DateTime date;
    private long size;


}
