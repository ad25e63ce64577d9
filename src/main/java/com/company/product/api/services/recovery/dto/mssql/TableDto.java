/*
 * A recoverable table item that adds the name of its database to the fields of RecoverableItemDto.
 */
package com.company.product.api.services.recovery.dto.mssql;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A SQL Server table of a recovery session.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class TableDto extends RecoverableItemDto {

    /**
     * No constructor sets it, so it is filled through the chaining setter.
     */
    private String dbName;
}
