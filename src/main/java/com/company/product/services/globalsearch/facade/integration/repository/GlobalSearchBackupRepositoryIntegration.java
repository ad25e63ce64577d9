/*
 * Serves the backup-repository category of global search. search passes name matching to
 * GlobalSearchBackupRepositoryService, and getDetail turns a vid into a stored BackupRepository.
 * getDetail then copies its space, compression, deduplication, transporter, path, type, bucket and
 * container values into a BackupRepositoryInfoDto, wrapped in a detail response. Both methods need
 * the repositories view permission and report every failure as GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.repository;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.repository.BackupRepositoryDetailResponse;
import com.company.product.api.services.globalsearch.dto.repository.BackupRepositoryInfoDto;
import com.company.product.dto.Pair;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchBackupRepositoryIntegration implements GlobalSearchCategoryIntegration {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private GlobalSearchBackupRepositoryService globalSearchBackupRepositoryService;

    /**
     * Passes the text and limit through unchanged; whatever the service throws, checked or not, is
     * rethrown wrapped in GlobalSearchServiceException so callers handle one exception type.
     */
    @Override
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_REPOSITORIES")
    public List<ItemDto> search(String searchText, final int limit) throws GlobalSearchServiceException {
        try {
            return globalSearchBackupRepositoryService.searchByName(searchText, limit);
        } catch (final Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * Looks up one repository from the vid and copies its fields into the response; any failure on
     * the way, including a vid that cannot be parsed, ends up wrapped in
     * GlobalSearchServiceException by the catch below.
     */
    @Override
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_REPOSITORIES")
    public BackupRepositoryDetailResponse getDetail(final String vid, @N Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        try {
            // Only the second element of the parsed vid is used, as the numeric id of the
            // repository to load.
            final Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
            final BackupRepository br = gr.get(BackupRepository.class, pair.getTwo());
            // A repository may have no transporter host; the transporter name and id are then set
            // to null instead of being read from it.
            final TransporterHost transporterHost = br.getTransporterHost();
            // Compression goes through DtoHelperService.convertTo into the API COMPRESSION
            // constant, path comes from the desired path rather than a current one, type is sent
            // as its string form, and container is reduced to its name or null when absent.
            final BackupRepositoryInfoDto dto =
                    new BackupRepositoryInfoDto()
                            .setAllocated(br.getAllocated())
                            .setSize(br.getCapacity())
                            .setFree(br.getFreeSpace())
                            .setConsumed(br.getConsumedSpace())
                            .setAttached(br.getStateInfo().getAttached())
                            .setCompression(DtoHelperService.convertTo(ApiConstants.COMPRESSION.class, br.getCompression()))
                            .setDeduplication(br.getDeduplication())
                            .setCompressionRatio(br.getCompressionRatio())
                            .setDeduplicationRatio(br.getDeduplicationRatio())
                            .setLogicalSize(br.getLogicalSize())
                            .setTransporterName(transporterHost == null ? null : transporterHost.getName())
                            .setTransporterId(transporterHost == null ? null : transporterHost.getId())
                            .setPath(br.getPathDesired())
                            .setType(br.getType().toString())
                            .setBucketName(br.getBucketName())
                            .setContainer(br.getContainer() == null ? null : br.getContainer().getName());

            return new BackupRepositoryDetailResponse()
                    .setBackupRepositoryInfo(dto);
        } catch (final Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
