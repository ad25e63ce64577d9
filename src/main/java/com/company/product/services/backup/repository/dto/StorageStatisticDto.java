/*
 * Holds storage figures as BigInteger values that start at zero instead of null, so they can be
 * summed without null checks. The Lombok setters return the instance so calls can be chained.
 */
package com.company.product.services.backup.repository.dto;

import java.math.BigInteger;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class StorageStatisticDto {
    private BigInteger freeSpace = BigInteger.valueOf(0);
    private BigInteger consumed = BigInteger.valueOf(0);
    private BigInteger allocated = BigInteger.valueOf(0);
    private BigInteger capacity = BigInteger.valueOf(0);
}
