package kd.fi.ar.enums;

/**
 * 坏账确认方式：按表头、按收款计划、按明细
 */
public enum ConfirmModeEnum {
    /** 按表头确认 */
    head,
    /** 按收款计划确认 */
    planEntry,
    /** 按明细确认 */
    entry
}
