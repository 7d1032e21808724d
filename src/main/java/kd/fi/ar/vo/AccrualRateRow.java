/*
 * Mutable holder for one aging-bracket row. Every accessor except the rate getter returns the
 * field exactly as stored, so the day bounds read 0 and daymore reads false until they are set.
 */
package kd.fi.ar.vo;

import java.math.BigDecimal;

/**
 * 账龄区间计提比例行：起止天数（闭区间），daymore 为无上限区间，accrualrate 为百分比
 */
public class AccrualRateRow {
    private int startdays;
    private int enddays;
    private boolean daymore;
    private String section;
    private BigDecimal accrualrate;

    public int getStartdays() {
        return startdays;
    }

    public void setStartdays(final int startdays) {
        this.startdays = startdays;
    }

    public int getEnddays() {
        return enddays;
    }

    public void setEnddays(final int enddays) {
        this.enddays = enddays;
    }

    public boolean isDaymore() {
        return daymore;
    }

    public void setDaymore(final boolean daymore) {
        this.daymore = daymore;
    }

    public String getSection() {
        return section;
    }

    public void setSection(final String section) {
        this.section = section;
    }

    public BigDecimal getAccrualrate() {
        // A rate that was never set reads as BigDecimal.ZERO, so arithmetic on this getter never
        // meets null, while the field itself still holds null.
        return accrualrate == null ? BigDecimal.ZERO : accrualrate;
    }

    public void setAccrualrate(final BigDecimal accrualrate) {
        this.accrualrate = accrualrate;
    }
}
