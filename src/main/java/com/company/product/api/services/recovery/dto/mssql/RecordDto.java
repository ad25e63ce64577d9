/*
 * A table row as a recoverable item, with its cells held as strings.
 */
package com.company.product.api.services.recovery.dto.mssql;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A record (row) of a SQL Server table.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class RecordDto extends RecoverableItemDto {

    /**
     * The constructor stores the given array itself, so the caller and this object share it.
     */
    private String[] values;

    public RecordDto(String[] values) {
        this.values = values;
    }
}
