/*
 * Replacement for the other module (kd.imc.bdm): the content of an all-electronic invoice's file:
 * its head lines, its item lines, and whether it is a test (preview) copy.
 */
package kd.imc.bdm.file.fpy.model.pdf.fedi;

import java.util.ArrayList;
import java.util.List;

public class FullDigitalEInvoice {

    private String title;
    private final List<String> headLines = new ArrayList<>();
    private final List<String> itemLines = new ArrayList<>();
    private boolean test;
    private String taxBureauCode;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getHeadLines() {
        return headLines;
    }

    public List<String> getItemLines() {
        return itemLines;
    }

    public boolean isTest() {
        return test;
    }

    public void setTest(boolean test) {
        this.test = test;
    }

    public String getTaxBureauCode() {
        return taxBureauCode;
    }

    public void setTaxBureauCode(String taxBureauCode) {
        this.taxBureauCode = taxBureauCode;
    }
}
