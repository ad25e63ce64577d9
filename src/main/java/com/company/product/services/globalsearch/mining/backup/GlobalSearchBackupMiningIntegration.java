/*
 * Supplies the backup-object part of the global search. buildQuery returns a parenthesized SELECT
 * over BackupObjects that maps each row onto the shared result columns and sets subType to the
 * repository constant when BackupRepositoryId is non-null, otherwise to tape. With search text it
 * appends a name filter whose :searchText and :escapedSearchText parameters the caller must bind.
 * After the query, setSpecificInfo enriches one item by loading its backup object by uuid and
 * copying the incomplete-backups flag and lock reasons from the tape DTO into a
 * TapeCartridgeStateDto.
 */
package com.company.product.services.globalsearch.mining.backup;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.backup.dto.TapeCartridgeStateDto;
import com.company.product.api.services.tape.backup.dto.TapeBackupObjectDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.globalsearch.mining.dto.GlobalDataItemDto;
import com.company.product.services.tape.backup.facade.TapeBackupDtoConverter;
import com.company.product.utils.StringUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * GlobalSearchBackupMiningIntegration.
 */
@Service
public class GlobalSearchBackupMiningIntegration implements GlobalSearchDataMining {

    /**
     * Used only by setSpecificInfo to load the BackupObject whose uuid equals the item's uuid.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Builds the tape DTO that supplies the incomplete-backups flag and the lock reasons.
     */
    @Autowired
    private TapeBackupDtoConverter tapeBackupDtoConverter;

    // @formatter:off
    private static final String FROM =    "("+ 
            "SELECT "+ 
                "o.id AS id, "+ 
                "CAST(o.name AS VARCHAR) AS name, "+             
                "'" + GlobalSearchConstants.CATEGORY.BACKUP.toString() + "' AS category, " +
                "CAST(o.hvType AS VARCHAR) AS hvType, "+ 
                "o.uuid AS uuid, "+ 
                "'" + ApiConstants.TYPE.BACKUP_OBJECT.toString() + "' AS type, "+ 
                " ( case when o.BackupRepositoryId is not null then '" + GlobalSearchConstants.BACKUP_STORAGE.REPOSITORY.toString() + "' else '"+ GlobalSearchConstants.BACKUP_STORAGE.TAPE.toString() + "' end ) "+ 
                " as " +"subType, "+
                " '' AS specificInfo " +
             "FROM BackupObjects AS o  "; // @formatter:on
    /**
     * Matches the lowercased name against either bound pattern; the second LIKE treats backslash
     * as its escape character, so an escaped % or _ in that pattern matches literally.
     */
    private static final String WHERE = " WHERE "+ 
            " ( lower(o.name) LIKE :searchText "+ 
            "    OR lower(o.name) LIKE :escapedSearchText ESCAPE '\\' " +
            ") ";

    @Override
    public String buildQuery(String searchText) {
        // Empty search text drops the WHERE clause, so every backup object is selected and no LIKE
        // parameters are referenced; the trailing " )" closes the "(" that opens FROM.
        return StringUtils.isEmpty(searchText) ? FROM + " )" : FROM + WHERE + " )";
    }

    @Override
    public void setSpecificInfo(final GlobalDataItemDto itemDto) {
        try {
            // The item's uuid comes from o.uuid in the query, so it identifies the same row.
            BackupObject bo = gr.getSingleByAttribute(BackupObject.class, null, "uuid", itemDto.getUuid());
            TapeCartridgeStateDto dto = new TapeCartridgeStateDto();
            TapeBackupObjectDto tapeBackupObjectDto = tapeBackupDtoConverter.toDto(bo, null);
            // Only these two values are copied; everything else on the tape DTO is discarded.
            dto.setIncompleteBackups(tapeBackupObjectDto.isIncompleteBackups()).setLockReasons(tapeBackupObjectDto.getLockReasons());
            // Replaces the empty-string specificInfo placeholder that the query returned.
            itemDto.setSpecificInfo(dto);
        } catch (Throwable e) {

        }
    }
}
