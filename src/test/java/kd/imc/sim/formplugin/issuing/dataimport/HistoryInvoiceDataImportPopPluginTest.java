/*
 * Opens the history invoice import popup through the launcher, driven either by a steps file or by
 * steps text written to a temporary file. It checks the parameters handed back to the parent and
 * the refusals raised for unsupported choices.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.bos.host.Store;

class HistoryInvoiceDataImportPopPluginTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> open(String steps) throws Exception {
        // An argument ending in ".steps" is read as a path. Any other argument is the steps text
        // itself, written as UTF-8 to a new temp file whose path is passed on. Example: "click
        // btnok\n" becomes a temp .steps file.
        Path file = steps.endsWith(".steps") ? java.nio.file.Paths.get(steps) : Files.write(Files.createTempFile("pop", ".steps"), steps.getBytes("UTF-8"));
        return (Map<String, Object>) Launcher.run("--data", "examples/his-import-pop.json", "form", "sim_his_inv_data_import_pop", "{}",
                file.toString()).get("view");
    }

    @Test
    void theChosenPeriodAndAccountGoBackToTheParent() throws Exception {
        Map<String, Object> view = open("examples/sync/his-import-pop.steps");

        // The chosen period and account come back nested under returnData.paramData, and the
        // account's flex panel is left visible.
        Map<String, Object> param = (Map<String, Object>) ((Map<String, Object>) view.get("returnData")).get("paramData");
        assertEquals("2024-05", param.get("invoicedate"));
        assertEquals("13800000002", param.get("issueaccount"));
        assertEquals(true, ((Map<String, Object>) view.get("visible")).get("flexaccount"));
    }

    @Test
    void vehicleInvoicesOfTheTaxPlatformAndSellersWithoutCityAreRefused() throws Exception {
        // The whole view is searched as a string for the refusal text, and the view itself is
        // printed as the failure message. The first case chooses seller 201 with a vehicle invoice
        // type; the second chooses data type 3 with sellers 201 and 202.
        String vehicle = String.valueOf(open("set epinfo 201\nset invoicetype 06xdp\nclick btnok\n"));
        assertTrue(vehicle.contains("乐企通道暂不支持导入机动车和二手车发票"), vehicle);

        String files = String.valueOf(open("set datatype 3\nset epinfo 201,202\nclick btnok\n"));
        assertTrue(files.contains("以下企业未配置地区编码，请前往发票云》基础资料》企业信息进行配置。[上海乙公司]"), files);
    }
}
