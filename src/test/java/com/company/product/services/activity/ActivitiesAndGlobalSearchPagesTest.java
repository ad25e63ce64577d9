package com.company.product.services.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;

/**
 * The global search and activities pages for the signed-in user, with the permissions and the
 * (limited) licence state the console reads from them.
 */
class ActivitiesAndGlobalSearchPagesTest {

    @Test
    void showsThePages() throws Exception {
        RunningProgram p = RunningProgram.shared();
        for (String[] page : new String[][] {{"globalsearch", "globalSearchView", "Global search"}, {"activities", "activitiesView", "Activities"}}) {
            HttpResponse<String> r = p.get(page[0]);
            assertEquals(200, r.statusCode());
            assertTrue(r.body().contains("<title>" + page[2] + "</title>") && r.body().contains("view: \"" + page[1] + "\""));
            assertTrue(r.body().contains("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY") && r.body().contains("\\\"limitedMode\\\":true"));
        }
    }
}
