/*
 * Mutable holder for one accrual scheme row, with a getter and setter per field and no checks.
 * Nothing here derives one field from another, so keeping dynList and unionList consistent is up
 * to whoever sets them.
 */
package kd.fi.ar.validator.info;

import java.util.List;
import java.util.Map;

/**
 * 计提方案行信息：行号、适用范围、来源类型、扩展字段（按实体分组的基础资料主键）及账龄区间
 */
public class AccrualSchemeEntry {
    private int seqNo;
    private String range;
    /**
     * ComposeKey compares source types as whole lists, so the same ids in a different order make a
     * different key.
     */
    private List<Long> sourceType;
    /** 扩展字段：每个映射一个 实体 -> 主键 的映射，未配置扩展字段时为 null */
    private List<Map<String, List<Long>>> dynList;
    /** 扩展字段覆盖的客户并集，未配置扩展字段时为 null */
    private List<Long> unionList;
    /**
     * Unlike IntervalInfo, no normalisation is done here: endDays keeps whatever value is set,
     * even when above is true.
     */
    private int days;
    private int endDays;
    private boolean above;

    public int getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(final int seqNo) {
        this.seqNo = seqNo;
    }

    public String getRange() {
        return range;
    }

    public void setRange(final String range) {
        this.range = range;
    }

    public List<Long> getSourceType() {
        return sourceType;
    }

    public void setSourceType(final List<Long> sourceType) {
        this.sourceType = sourceType;
    }

    public List<Map<String, List<Long>>> getDynList() {
        return dynList;
    }

    public void setDynList(final List<Map<String, List<Long>>> dynList) {
        this.dynList = dynList;
    }

    public List<Long> getUnionList() {
        return unionList;
    }

    public void setUnionList(final List<Long> unionList) {
        this.unionList = unionList;
    }

    public int getDays() {
        return days;
    }

    public void setDays(final int days) {
        this.days = days;
    }

    public int getEndDays() {
        return endDays;
    }

    public void setEndDays(final int endDays) {
        this.endDays = endDays;
    }

    public boolean isAbove() {
        return above;
    }

    public void setAbove(final boolean above) {
        this.above = above;
    }
}
