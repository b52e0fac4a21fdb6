/*
 * Opens the failure-reason picker through the launcher with its own data and steps. It checks the
 * tip raised when nothing is chosen, the codes returned to the parent and that the dialog closed.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.bos.host.Store;

/**
 * Picking the failure reasons of automatic issue on their dialog, run from the launcher.
 */
class IssueFailreasonPluginTest {

    @BeforeEach
    void emptyStore() {
        Store.clear();
    }

    @Test
    @SuppressWarnings("unchecked")
    void chosenReasonsGoBackToTheParentAfterAPromptForNoChoice() throws Exception {
        Map<String, Object> view = (Map<String, Object>) Launcher.run("--data", "examples/fail-reasons.json",
                "form", "sim_issue_failreason", "{}", "examples/fail-reasons.steps").get("view");

        assertEquals(Collections.singletonList("请先选择记录"), view.get("tips"));
        // The chosen codes come back as one string, each code followed by a comma and the whole
        // string starting with one, so A01 and A03 become ",A01,A03,".
        assertEquals(",A01,A03,", view.get("returnData"));
        assertEquals(true, view.get("closed"));
    }
}
