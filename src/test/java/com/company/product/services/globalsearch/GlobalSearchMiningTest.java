/*
 * Seeds a repository through FileLevelRecoverySessionTest.backup under a unique name and queries
 * GlobalDataMiningDao directly, inside a GenericResolver read. search gathers "CATEGORY:name"
 * strings into a TreeSet, so results compare sorted and without duplicates. The paging test
 * fetches two pages of two items sorted by category and checks that, taken together, they list the
 * four categories in order. Each query counts first and passes that count to getItems.
 */
package com.company.product.services.globalsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.flr.FileLevelRecoverySessionTest;
import com.company.product.services.globalsearch.mining.GlobalDataMiningDao;
import com.company.product.services.globalsearch.mining.dto.GlobalDataItemDto;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;
import com.company.product.ui.api.filter.DataFilter;

/**
 * The global search's data mining finds, by a part of their names, a physical machine's transporter (agent),
 * the repository on it, the backup in the repository and its recovery point (a repository seeded as a backup run
 * leaves it).
 */
class GlobalSearchMiningTest {

    @Test
    void findsTransportersRepositoriesBackupsAndRecoveryPointsByName() throws Exception {
        String name = "gsm-" + System.nanoTime();
        // One backup call gives four matches: the transporter and the repository named name, and
        // the backup and its savepoint named name + "-vm".
        FileLevelRecoverySessionTest.backup(name);
        // the search text is a LIKE pattern (the search service adds the wildcards); case does not matter
        assertEquals("[BACKUP:" + name + "-vm, BACKUP_REPOSITORY:" + name + ", PHYSICAL_MACHINE_AGENT:" + name + ", SAVEPOINT:" + name + "-vm]",
                search("%" + name + "%", List.of(GlobalSearchConstants.CATEGORY.values())).toString());
        // Without % wildcards the text has to match a whole name; in upper case it still finds the
        // repository named exactly name, the only category searched here.
        assertEquals("[BACKUP_REPOSITORY:" + name + "]", search(name.toUpperCase(), List.of(GlobalSearchConstants.CATEGORY.BACKUP_REPOSITORY)).toString());
        // The suffix "-none" is in no seeded name, so nothing matches in any category.
        assertEquals("[]", search("%" + name + "-none%", List.of(GlobalSearchConstants.CATEGORY.values())).toString());
    }

    @Test
    void pagesFollowTheSortOrder() throws Exception {
        String name = "gsp-" + System.nanoTime();
        FileLevelRecoverySessionTest.backup(name);
        GlobalDataMiningDao dao = ProgramInside.bean(GlobalDataMiningDao.class);
        List<String> pages = new ArrayList<>();
        // Starts 0 and 2 with a count of 2 cover exactly the four seeded items; pages are appended
        // in request order.
        for (int start : new int[] {0, 2}) {
            GetGlobalDataItemRequest request = new GetGlobalDataItemRequest().setCategories(List.of(GlobalSearchConstants.CATEGORY.values()))
                    .setSearchText("%" + name + "%").setFilter(new DataFilter().setSort("category").setStart(start).setCount(2));
            ProgramInside.bean(GenericResolver.class).read(() -> dao.getItems(request, dao.countItems(request)).forEach(i -> pages.add(i.getCategory())));
        }
        assertEquals("[BACKUP, BACKUP_REPOSITORY, PHYSICAL_MACHINE_AGENT, SAVEPOINT]", pages.toString());
    }

    /**
     * An empty DataFilter sets no sort or paging, so only the TreeSet fixes the order of the
     * result.
     */
    private static TreeSet<String> search(String text, List<GlobalSearchConstants.CATEGORY> categories) throws Exception {
        GlobalDataMiningDao dao = ProgramInside.bean(GlobalDataMiningDao.class);
        GetGlobalDataItemRequest request = new GetGlobalDataItemRequest().setCategories(categories).setSearchText(text)
                .setFilter(new DataFilter());
        TreeSet<String> found = new TreeSet<>();
        ProgramInside.bean(GenericResolver.class).read(() -> {
            for (GlobalDataItemDto item : dao.getItems(request, dao.countItems(request))) {
                found.add(item.getCategory() + ":" + item.getName());
            }
        });
        return found;
    }
}
