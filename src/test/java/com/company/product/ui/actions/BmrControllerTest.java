/*
 * Sends one GET for the bmr page through the program that RunningProgram.shared() returns, then
 * checks the returned HTML only by looking for substrings.
 */
package com.company.product.ui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The bare-metal recovery page hands the view the booted machine's address and the information and master
 * password it passed.
 */
class BmrControllerTest {

    @Test
    void recoveryPageCarriesTheBootedMachine() throws Exception {
        RunningProgram p = RunningProgram.shared();
        HttpResponse<String> bmr = p.get("bmr?infos=eyJkaXNrcyI6MX0&mpwd=h13-master");
        assertEquals(200, bmr.statusCode());
        assertTrue(bmr.body().contains("bmrView"));
        // The page holds these values as quoted key-value pairs in HTML-escaped text, so each
        // quote is matched as &quot;. This first check passes the body as its failure message,
        // which shows the whole page when the match fails.
        assertTrue(bmr.body().contains("&quot;infos&quot;:&quot;eyJkaXNrcyI6MX0&quot;"), bmr.body());
        assertTrue(bmr.body().contains("&quot;masterPassword&quot;:&quot;h13-master&quot;"));
        assertTrue(bmr.body().contains("&quot;ipAddress&quot;:&quot;127.0.0.1&quot;"));
    }
}
