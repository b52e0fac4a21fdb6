/*
 * Replacement for the other module (kd.imc.bdm): the state of one push run: the batches (a zip
 * each) with their size and invoices, the size limit of a zip, and the invoices whose file address
 * was not found or whose download failed, by file type.
 */
package kd.imc.bdm.common.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushProcessDTO {

    private String tempBatchNo;
    private String lastUsedBatchNo;
    private String currentBatchNo;
    private int currentTotalSize;
    private int zipFileLimit;
    private boolean sendAttachement;
    private final Set<String> usedBatchNo = new LinkedHashSet<>();
    private final Map<String, Set<Object>> orderNoInovicePkListMap = new HashMap<>();
    private final Map<String, List<Object>> noPath = new HashMap<>();
    private final Map<String, List<Object>> downloadError = new HashMap<>();

    public String getTempBatchNo() {
        return tempBatchNo;
    }

    public void setTempBatchNo(String tempBatchNo) {
        this.tempBatchNo = tempBatchNo;
    }

    public String getLastUsedBatchNo() {
        return lastUsedBatchNo;
    }

    public void setLastUsedBatchNo(String lastUsedBatchNo) {
        this.lastUsedBatchNo = lastUsedBatchNo;
    }

    public String getCurrentBatchNo() {
        return currentBatchNo;
    }

    public void setCurrentBatchNo(String currentBatchNo) {
        this.currentBatchNo = currentBatchNo;
    }

    public int getCurrentTotalSize() {
        return currentTotalSize;
    }

    public void setCurrentTotalSize(int currentTotalSize) {
        this.currentTotalSize = currentTotalSize;
    }

    public int getZipFileLimit() {
        return zipFileLimit;
    }

    public void setZipFileLimit(int zipFileLimit) {
        this.zipFileLimit = zipFileLimit;
    }

    public boolean isSendAttachement() {
        return sendAttachement;
    }

    public void setSendAttachement(boolean sendAttachement) {
        this.sendAttachement = sendAttachement;
    }

    public Set<String> getUsedBatchNo() {
        return usedBatchNo;
    }

    public Map<String, Set<Object>> getOrderNoInovicePkListMap() {
        return orderNoInovicePkListMap;
    }

    public void addNoUrlInvoiceNo(String fileType, Object invoiceNo) {
        noPath.computeIfAbsent(fileType, k -> new ArrayList<>()).add(invoiceNo);
    }

    public void addDownloadErrorInvoiceNo(String fileType, Object invoiceNo) {
        downloadError.computeIfAbsent(fileType, k -> new ArrayList<>()).add(invoiceNo);
    }

    public List<Object> getNoOfdPathPks() {
        return noPath.getOrDefault("ofd", new ArrayList<>());
    }

    public List<Object> getNoPdfPathPks() {
        return noPath.getOrDefault("pdf", new ArrayList<>());
    }

    public List<Object> getNoXmlPathPks() {
        return noPath.getOrDefault("xml", new ArrayList<>());
    }

    public List<Object> getOfdDownloadErrorPks() {
        return downloadError.getOrDefault("ofd", new ArrayList<>());
    }

    public List<Object> getPdfDownloadErrorPks() {
        return downloadError.getOrDefault("pdf", new ArrayList<>());
    }

    public List<Object> getXmlDownloadErrorPks() {
        return downloadError.getOrDefault("xml", new ArrayList<>());
    }

    /** How many file addresses were not found and downloads failed. */
    public int getErrorCount() {
        int count = 0;
        for (List<Object> list : noPath.values()) {
            count += list.size();
        }
        for (List<Object> list : downloadError.values()) {
            count += list.size();
        }
        return count;
    }
}
