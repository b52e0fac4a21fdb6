/*
 * Replacement for the other module (kd.imc.bdm): the kinds of invoice files and their extensions.
 */
package kd.imc.bdm.common.constant;

public enum FileType {
    PDF("pdf"), OFD("ofd"), XML("xml"), JPG("jpg");

    private final String fileExtension;

    FileType(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
