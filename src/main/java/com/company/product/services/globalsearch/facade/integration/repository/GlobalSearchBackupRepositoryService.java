/*
 * Lists the backup repositories whose names match a text, as global search items of the
 * BACKUP_REPOSITORY category, up to a limit.
 */
package com.company.product.services.globalsearch.facade.integration.repository;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds backup repositories for the global search.
 */
@Service
public class GlobalSearchBackupRepositoryService {

    /**
     * Reads the repositories, all of them sorted by name or those matching part of a name.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * At most {@code limit} repositories (all when not positive) whose name contains the search text
     * (case-insensitive; every repository for an empty text), by name.
     */
    @Transactional(readOnly = true)
    public List<ItemDto> searchByName(String searchText, int limit) {
        // The match is chosen here: all repositories for a null or empty text, otherwise the
        // resolver's partial name search.
        List<BackupRepository> repositories = StringUtils.isEmpty(searchText)
                ? gr.getAllSortedByName(BackupRepository.class)
                : gr.searchByPartialName(BackupRepository.class, searchText);
        // Every repository is loaded first, and the limit is applied in memory while building the
        // list.
        List<ItemDto> items = new ArrayList<>();
        for (BackupRepository repository : repositories) {
            // Checked before each add: with limit 3 the loop stops once three items are built, and
            // 0 or less never stops it.
            if (limit > 0 && items.size() >= limit) {
                break;
            }
            // The type name is set only when a vid can be built for the repository.
            String vid = InventoryTypeService.toVid(repository);
            items.add(new ItemDto()
                    .setId(repository.getId())
                    .setVid(vid)
                    .setName(repository.getName())
                    .setCategory(GlobalSearchConstants.CATEGORY.BACKUP_REPOSITORY.toString())
                    .setType(vid == null ? null : InventoryTypeService.getTypeInfoFromInstance(repository).getTypeName())
                    .setSubType(Objects.toString(repository.getType(), null)));
        }
        // An empty list when no repository matches.
        return items;
    }
}
