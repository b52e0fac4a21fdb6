/*
 * Drives the sim_auto_issue_config form through Launcher.run with a steps script on
 * examples/auto-issue-config.json. Tests then check the view's errors and tips and find the saved
 * rows by field value with IssueRecords.record. IssueRecords.reset runs before each test.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.imc.sim.IssueRecords;

import static kd.imc.sim.IssueRecords.record;

/**
 * Saving the automatic re-issue configuration on its form, run from the launcher.
 */
class AutoIssueConfigPluginTest {

    private static final String DATA = "examples/auto-issue-config.json";

    @BeforeEach
    void reset() {
        IssueRecords.reset();
    }

    @Test
    @SuppressWarnings("unchecked")
    void savesTheRowsAfterRefusingOneWithoutReason() throws Exception {
        Map<String, Object> printed = Launcher.run("--data", DATA, "form", "sim_auto_issue_config", "{}", "examples/auto-issue-config.steps");

        Map<String, Object> view = (Map<String, Object>) printed.get("view");
        // The row without a reason is refused by its number, while the other rows are still saved,
        // each under its use org.
        assertEquals(Collections.singletonList("保存失败：第2行可重开原因必填"), view.get("errors"));
        assertEquals("ORG100", ((Map<String, Object>) record(printed, "sim_auto_issue_config", "reason", ",A01,A03,").get("useorg")).get("number"));
        assertEquals("ORG200", ((Map<String, Object>) record(printed, "sim_auto_issue_config", "reason", ",A02,").get("useorg")).get("number"));
        // Record 51 no longer exists after the save.
        assertNull(record(printed, "sim_auto_issue_config", "id", 51L));
    }

    @Test
    @SuppressWarnings("unchecked")
    void refusesAnOrgTwiceAndABatchEditWithoutRows(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        Path steps = dir.resolve("steps");
        // Batch edit with nothing chosen only raises a tip. The added row's org clashes with
        // another row, so the save fails and record 51 keeps reason ,A02,.
        Files.write(steps, String.join("\n", "item toolbarap batchedit", "addrow entryentity", "setrow 1 useorg 300",
                "setrow 1 reason ,A01,", "item toolbarap save").getBytes("UTF-8"));

        Map<String, Object> printed = Launcher.run("--data", DATA, "form", "sim_auto_issue_config", "{}", steps.toString());

        Map<String, Object> view = (Map<String, Object>) printed.get("view");
        assertEquals(Collections.singletonList("请先选择需要编辑的记录"), view.get("tips"));
        assertEquals(Collections.singletonList("保存失败：第1行和第2行组织重复"), view.get("errors"));
        assertEquals(",A02,", record(printed, "sim_auto_issue_config", "id", 51).get("reason"));
        // Batch edit stops at the tip, so no form opens.
        assertNull(view.get("forms"));
    }
}
