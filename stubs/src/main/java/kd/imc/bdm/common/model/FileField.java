/*
 * Replacement for the other module (kd.imc.bdm): a column of an import template (read from the
 * template's JSON file): field code, name in the title row, column letter (fieldOrder), and the
 * checks of its cells (required, longest length counted in characters or GBK bytes, a number);
 * colIndex is the 1-based column where an uploaded sheet has it.
 */
package kd.imc.bdm.common.model;

public class FileField {

    private String fieldCode;
    private String fieldName;
    private String fieldOrder;
    private String defaultValue;
    private boolean needReplaceName;
    private boolean required;
    private boolean number;
    private boolean isv;
    private int length;
    private boolean gbkLength;
    private int colIndex;

    public String getFieldCode() {
        return fieldCode;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldOrder() {
        return fieldOrder;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean getNeedReplaceName() {
        return needReplaceName;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isNumber() {
        return number;
    }

    public boolean isIsv() {
        return isv;
    }

    public int getLength() {
        return length;
    }

    public boolean isGbkLength() {
        return gbkLength;
    }

    public void setGbkLength(boolean gbkLength) {
        this.gbkLength = gbkLength;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }
}
