package com.company.product.services.tape.backup.mining.dto;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Result row for tape backup mining. Setters return this, so a row can be filled in one chained
 * expression. Equality and hash cover every field. The two counts are primitive and read 0 when
 * never set, while the other fields read null.
 */
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@Accessors(chain = true)
public class TapeBackupResultTransformer {
    /**
     * ID of the tape backup object
     */
    @Getter
    @Setter
    private Long id;
    
    /**
     * Name of the backup object
     */
    @Getter
    @Setter
    private String name;
    
    /**
     * Hypervisor Type
     */
    @Getter
    @Setter
    private CommonConstants.HvType hvType;
    
    /**
     * Tape backup source type
     */
    @Getter
    @Setter
    private BackupObject.SOURCE_TYPE sourceType;
    
    /**
     * Number of cartridges used for this backup object
     */
    @Getter
    @Setter
    private long tapeCartridgeCount;
    
    /**
     * Location of backup object
     */
    @Getter
    @Setter
    private String locationName;
    /**
     * Number of savepoint for this backup object
     */
    @Getter
    @Setter
    private long savepointCount;
    
    /**
     * Last savepoint date
     */
    @Getter
    @Setter
    private DateTime lastSavepoint;
}
