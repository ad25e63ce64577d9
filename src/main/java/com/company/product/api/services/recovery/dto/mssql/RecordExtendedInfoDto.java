/*
 * Extended info for a SQL Server record, made of two string arrays (column names and values) and
 * carried as an OlrExtendedInfoDto subtype.
 */
package com.company.product.api.services.recovery.dto.mssql;

import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The columns and values of a SQL Server record.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class RecordExtendedInfoDto extends OlrExtendedInfoDto {

    /**
     * Both arrays are stored as given, with no copy and no check that their lengths match.
     */
    private String[] columnNames;
    private String[] values;

    public RecordExtendedInfoDto(String[] columnNames, String[] values) {
        this.columnNames = columnNames;
        this.values = values;
    }
}
