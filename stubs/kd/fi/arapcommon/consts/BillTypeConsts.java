// Replacement for the shared AR/AP library's bill type constants.
package kd.fi.arapcommon.consts;

/** Primary keys of preset bos_billtype records. */
public final class BillTypeConsts {

    /** 借贷项调整应收单 (number arfin_borrowar_BT_S). */
    public static final Long ARFIN_BORROW = 1001L;
}
