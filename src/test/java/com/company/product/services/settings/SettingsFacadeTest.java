/*
 * Drives the shared running program through its configuration page and the RPC router's settings
 * facades. One test writes and reads back a general setting and an expert setting, then reads the
 * product configuration. The other expects an exception-type JSON body for each refused request
 * and checks that refused writes left the stored values unchanged.
 */
package com.company.product.services.settings;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;

/**
 * The configuration page, general and expert settings read and written through the RPC router, the product
 * configuration state; and the refusals of the settings facades (unknown key, read-only key, a write rule).
 */
class SettingsFacadeTest {

    /**
     * Kept already wrapped in JSON quotes, so it can be passed as one argument or spliced into a
     * JSON array.
     */
    private static final String SKIP = "\"system.physical.workstation.detection.skip.indicators\"";

    @Test
    void readsAndWritesSettings() throws Exception {
        RunningProgram p = RunningProgram.shared();
        assertTrue(p.get("configuration").body().contains("configurationView"));

        p.rpc("SettingsManagement", "setValue", SKIP, "\"xsessions,display-manager\"");
        // Values come back in key order: the written list, then -1 for the survey delay.
        assertTrue(p.rpc("SettingsManagement", "getValues", "[" + SKIP + ",\"system.survey.message.delay\"]")
                .contains("\"result\":[\"xsessions,display-manager\",\"-1\"]"));

        String old = p.rpc("ExpertSettingsManagement", "getValues", "[\"http.max.upload.size\"]");
        assertTrue(old.contains("\"result\":[\"1073741824\"]"), old);
        // setValues takes one flat array of alternating keys and values.
        p.rpc("ExpertSettingsManagement", "setValues", "[\"http.max.upload.size\",\"2147483648\"]");
        assertTrue(p.rpc("ExpertSettingsManagement", "getValues", "[\"http.max.upload.size\"]")
                .contains("\"result\":[\"2147483648\"]"));
        // Writes the starting value back, since the shared program outlives this test.
        p.rpc("ExpertSettingsManagement", "setValues", "[\"http.max.upload.size\",\"1073741824\"]");

        String conf = p.rpc("ConfigurationInfoManagement", "getProductConfiguration");
        assertTrue(conf.contains("\"hvType\":\"VMWARE\"") && conf.contains("\"transporterInfos\""), conf);
        assertTrue(p.rpc("ConfigurationInfoManagement", "getInstanceInfo").contains("\"shortVersion\""));
    }

    @Test
    void refusesUnknownReadOnlyAndInvalidSettings() throws Exception {
        RunningProgram p = RunningProgram.shared();
        assertTrue(p.rpc("SettingsManagement", "getValue", "\"no.such.setting\"").contains("\"type\":\"exception\""));
        // A write to this read-only key is refused, and the read below shows -1 kept.
        assertTrue(p.rpc("SettingsManagement", "setValue", "\"system.survey.message.delay\"", "\"5\"")
                .contains("\"type\":\"exception\""));
        assertTrue(p.rpc("SettingsManagement", "getValue", "\"system.survey.message.delay\"").contains("\"result\":\"-1\""));
        // a general setting is not an expert one, and a write rule refuses the whole batch
        assertTrue(p.rpc("ExpertSettingsManagement", "getValues", "[\"system.survey.message.delay\"]")
                .contains("\"type\":\"exception\""));
        assertTrue(p.rpc("SettingsManagement", "setValues", "[" + SKIP + ",\"not-an-indicator\"]")
                .contains("\"type\":\"exception\""));
        assertTrue(!p.rpc("SettingsManagement", "getValue", SKIP).contains("not-an-indicator"));
    }
}
