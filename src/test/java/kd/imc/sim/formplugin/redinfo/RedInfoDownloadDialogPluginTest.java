/*
 * Drives the red-info download dialog in form mode. The tests cover a download through a hosted
 * device, an RPA download that first rejects a period longer than 31 days, a device registered to
 * another seller, and an RPA period with no tables, whose steps script is written to a temp
 * directory at run time. Each test asserts on the dialog's view: its errors, its tips, its
 * returnData and whether it closed. It also checks the "sim_red_info" records left in the store.
 */
package kd.imc.sim.formplugin.redinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.bos.host.Store;

/**
 * The red info download dialog, run from the launcher on the README's records and steps.
 */
class RedInfoDownloadDialogPluginTest {

    /**
     * One data file feeds every test; each test chooses its own steps script.
     */
    private static final String DATA = "examples/red-info-download.json";

    @BeforeEach
    void emptyStore() {
        Store.clear();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> redInfos(Map<String, Object> printed) {
        // Returns the red info records in the order the store prints them, which the index-based
        // assertions below depend on.
        return (List<Map<String, Object>>) ((Map<String, Object>) printed.get("store")).get("sim_red_info");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> view(Map<String, Object> printed) {
        return (Map<String, Object>) printed.get("view");
    }

    @Test
    void hostedDeviceDownloadsThePeriodsTablesAddingAndUpdating() throws Exception {
        // Form mode opens the dialog with empty custom params, then replays the steps.
        Map<String, Object> printed = Launcher.run("--data", DATA, "form", "sim_red_info_download", "{}", "examples/red-info-download.steps");

        // The summary returned to the caller counts 2 downloaded: 1 newly added and 1 existing
        // record updated.
        assertEquals("下载成功，共下载2条，新增1条，更新1条", view(printed).get("returnData"));
        // The stored order puts infocode ...0002 before ...0001, so get(0) and get(1) below refer
        // to those two records in that order.
        assertEquals("[3301052405000002, 3301052405000001]", redInfos(printed).stream().map(r -> r.get("infocode")).collect(java.util.stream.Collectors.toList()).toString());
        assertEquals("TZD0000", redInfos(printed).get(0).get("infostatus"));
        assertEquals("499000000001", redInfos(printed).get(1).get("jqbh"));
    }

    @Test
    void rpaRefusesAPeriodOverThirtyOneDaysThenDownloads() throws Exception {
        // This script first asks for a period over 31 days, is refused, and then asks again with a
        // valid period.
        Map<String, Object> printed = Launcher.run("--data", DATA, "form", "sim_red_info_download", "{}", "examples/red-info-download-rpa.steps");

        assertEquals("[查询起止日期不能大于31天]", view(printed).get("errors").toString());
        // After the refusal the dialog stays usable, and the second request gives the same summary
        // as the hosted download.
        assertEquals("下载成功，共下载2条，新增1条，更新1条", view(printed).get("returnData"));
    }

    @Test
    void aDeviceOfAnotherSellerIsRefused() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "form", "sim_red_info_download", "{}", "examples/red-info-download-other-device.steps");

        // The message names both the seller's tax number and the device number that is not
        // registered under it.
        assertEquals("[税号91330100MA2AAAAA1X下不存在税控设备499000000009]", view(printed).get("errors").toString());
        // Only one red info record remains, so nothing was added by the refused download.
        assertEquals(1, redInfos(printed).size());
    }

    @Test
    void rpaForAPeriodWithoutTablesShowsATipAndStaysOpen(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        // The script is written at run time so that the period can be one with no red info tables,
        // without another example file.
        Path steps = dir.resolve("january.steps");
        Files.write(steps, "set download_group_radios 7\nset applytime_start 2024-01-01\nset applytime_end 2024-01-31\nclick btnok\n"
                .getBytes(StandardCharsets.UTF_8));

        Map<String, Object> printed = Launcher.run("--data", DATA, "form", "sim_red_info_download", "{}", steps.toString());

        assertEquals("[未查询到红字信息表数据]", view(printed).get("tips").toString());
        // With nothing downloaded there is no returnData, and the dialog is not closed ("closed"
        // false), so the user can pick another period.
        assertNull(view(printed).get("returnData"));
        assertEquals(false, view(printed).get("closed"));
    }
}
