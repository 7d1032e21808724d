/*
 * Outcome of a bad-debt accrual run: it starts as a success and stays one until fail() records a
 * message, and a later fail() overwrites the earlier message.
 */
package kd.fi.ar.vo.baddebtnew;

/**
 * 坏账计提结果
 */
public class AccrualResult {
    private boolean success = true;
    private String errorMsg;
    /** 生成的坏账准备单数量 */
    private int billCount;

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /** 标记失败并记录原因 */
    public void fail(final String msg) {
        this.success = false;
        this.errorMsg = msg;
    }

    public void setBillCount(final int billCount) {
        this.billCount = billCount;
    }
}
