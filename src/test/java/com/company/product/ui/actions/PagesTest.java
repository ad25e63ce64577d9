package com.company.product.ui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;

/**
 * Every page controller of ui/actions answers a signed-in admin of a single-tenant install without a licence: its
 * view, a redirect, a file, or the refusal its code makes.
 */
class PagesTest {

    @Test
    void pagesAnswer() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String[][] views = {{"main", "jobDashboardView"}, {"overview", "overviewView"}, {"tenantEditor", "tenantEditorView"},
                // monitoring is not licensed: the overview stands in
                {"monitoring", "overviewView"}, {"calendar", "calendarView"}, {"bmr", "bmrView"},
                {"bmrCreateBootableMedia", "bmrCreateBootableMediaView"}, {"jobEditor?action=CREATE&jobType=BACKUP", "jobEditorView"},
                {"jobEditor?action=COPY", "jobEditorView"}, {"autoUpdating", "autoUpdatingView"}, {"activities", "activitiesView"},
                {"configuration", "configurationView"}, {"globalsearch", "globalSearchView"}, {"setupRtrService", "setupRtrServiceView"}};
        for (String[] page : views) {
            HttpResponse<String> r = p.get(page[0]);
            assertEquals(200, r.statusCode(), page[0]);
            assertTrue(r.body().contains("<dd>" + page[1] + "</dd>"), page[0]);
        }
        for (String page : new String[] {"api", "authorize", "static/tenant-data/none.png"}) {
            assertEquals(200, p.get(page).statusCode(), page);
        }
        // signed in, the sign-in page sends the user on
        assertEquals(302, p.get("login").statusCode());
        // the refusals the code makes: the MSP dashboard outside multi-tenant mode, the job editor without a known action
        HttpResponse<String> mt = p.get("mt");
        assertEquals(500, mt.statusCode());
        assertTrue(mt.body().contains("No mt"), mt.body());
        assertEquals(500, p.get("jobEditor").statusCode());
        assertEquals(500, p.get("jobEditor?action=DELETE").statusCode());
    }
}
