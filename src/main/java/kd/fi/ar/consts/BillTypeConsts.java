package kd.fi.ar.consts;

/**
 * 应收预置单据类型（bos_billtype）主键
 */
public class BillTypeConsts {

    /** 坏账损失单：按单据头确认 */
    public static final long LOSS_HEAD = 1101L;

    /** 坏账损失单：按计划行确认 */
    public static final long LOSS_PLANENTRY = 1102L;

    /** 坏账损失单：按明细行确认 */
    public static final long LOSS_ENTRY = 1103L;
}
