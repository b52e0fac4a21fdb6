/*
 * Carries the query parameters for downloading red information forms from the tax-control
 * component, one public String field per parameter. Values are written through setters or
 * directly. Only kjf_sbbh has a getter, so the other values are read from the public fields
 * themselves.
 */
package kd.imc.sim.common.dto.redinfo;

/**
 * 红字信息表下载请求（税控组件）：开具方机号、终端号、税号、设备编号，填开日期起止，销方、购方税号，
 * 信息表编号、下载范围、逾期状态与发票种类
 */
public class RedInfoDownloadRequestDTO {

    /**
     * Every field starts null. No setter checks, trims or formats its value, so the dates and
     * codes go out exactly as the caller set them.
     */
    public String kjf_jh;
    public String hxbzdh;
    public String kjf_nsrsbh;
    public String kjf_sbbh;
    public String qstkrq;
    public String jstkrq;
    public String xhf_nsrsbh;
    public String ghf_nsrsbh;
    public String xxbbh;
    public String xzfw;
    public String yqzt;
    public String fpzl;

    public void setKjf_jh(String kjf_jh) {
        this.kjf_jh = kjf_jh;
    }

    public void setHxbzdh(String hxbzdh) {
        this.hxbzdh = hxbzdh;
    }

    public void setKjf_nsrsbh(String kjf_nsrsbh) {
        this.kjf_nsrsbh = kjf_nsrsbh;
    }

    public String getKjf_sbbh() {
        return kjf_sbbh;
    }

    public void setKjf_sbbh(String kjf_sbbh) {
        this.kjf_sbbh = kjf_sbbh;
    }

    public void setQstkrq(String qstkrq) {
        this.qstkrq = qstkrq;
    }

    public void setJstkrq(String jstkrq) {
        this.jstkrq = jstkrq;
    }

    public void setXhf_nsrsbh(String xhf_nsrsbh) {
        this.xhf_nsrsbh = xhf_nsrsbh;
    }

    public void setGhf_nsrsbh(String ghf_nsrsbh) {
        this.ghf_nsrsbh = ghf_nsrsbh;
    }

    public void setXxbbh(String xxbbh) {
        this.xxbbh = xxbbh;
    }

    public void setXzfw(String xzfw) {
        this.xzfw = xzfw;
    }

    public void setYqzt(String yqzt) {
        this.yqzt = yqzt;
    }

    public void setFpzl(String fpzl) {
        this.fpzl = fpzl;
    }
}
