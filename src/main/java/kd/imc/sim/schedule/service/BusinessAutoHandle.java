/*
 * Declares the contract for automatic-task handlers: supportTask tells whether a given auto-task
 * record is one the handler processes, handleTask carries it out, and the string constants are
 * task-type codes.
 */
package kd.imc.sim.schedule.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 自动任务业务处理
 */
public interface BusinessAutoHandle {

    /*红冲确认单开具并下载 0*/
    String RED_CONFIRM_ISSUE = "0";

    /*已提交/已撤销红冲确认单状态更新*/
    String RED_CONFIRM_UPDATE = "1";

    /*全电红冲确认单下载 5*/
    String RED_CONFIRM_DOWNLOAD="5";

    /*“已勾选” 的 “已确认”红冲确认单更新 2*/
    String RED_CONFIRM_CONFIRM = "2";

    /*同步下载发票 3*/
    String DOWNLOAD_INVOICE = "3";

    /*更新纳税申报明细表中发票的用途状态 4*/
    String UPDATE_INVOICE_PURPOSE_STATUS="4";

    /**
     * Holds the same value "5" as RED_CONFIRM_DOWNLOAD, so the two codes compare equal.
     */
    String AUTO_DOWNLOAD_REDCONFIRM="5";

    boolean supportTask(DynamicObject autoTaskObj);

    void handleTask(DynamicObject autoTaskObj);
}
