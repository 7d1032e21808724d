/*
 * Plain mutable holder for one offset rule row: three field-name strings with getters and setters
 * and no checks, each null until set. AccrualScheme holds a list of these rows.
 */
package kd.fi.ar.vo;

/**
 * 坏账计提冲销规则行（计提方案分组认定页签中冲销规则标签的一行）
 */
public class AccrualOffsetVo {
    /** 收款单冲销字段 */
    private String receivedfield;
    /** 收款单（出纳）冲销字段 */
    private String recbillfield;
    /** 被冲销单据字段 */
    private String offsetbillfield;

    public String getReceivedfield() {
        return receivedfield;
    }

    public void setReceivedfield(final String receivedfield) {
        this.receivedfield = receivedfield;
    }

    public String getRecbillfield() {
        return recbillfield;
    }

    public void setRecbillfield(final String recbillfield) {
        this.recbillfield = recbillfield;
    }

    public String getOffsetbillfield() {
        return offsetbillfield;
    }

    public void setOffsetbillfield(final String offsetbillfield) {
        this.offsetbillfield = offsetbillfield;
    }
}
