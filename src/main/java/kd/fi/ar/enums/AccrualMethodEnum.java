package kd.fi.ar.enums;

/**
 * 坏账计提方法
 */
public enum AccrualMethodEnum {
    /** 账龄分析法 */
    acctAgeAnalysis
}
