/*
 * Carries one grouped-recognition accrual scheme. It holds which objects to accrue and the QFilter
 * that selects them, how aging is measured and bracketed with a rate for each bracket, and whether
 * and how offsetting bills apply. It is a plain mutable bean with no validation, so every field
 * stays at its Java default (null, 0 or false) until its setter runs. The setters store the
 * caller's collections and filter by reference, and the getters hand back those same objects.
 */
package kd.fi.ar.vo.baddebtnew;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.fi.ar.vo.AccrualOffsetVo;

/**
 * 坏账计提方案载体（分组认定的一行）：计提对象及其过滤条件、账龄区间与计提比例、冲销规则
 */
public class AccrualScheme {
    /**
     * Id of the scheme that this row belongs to; it reads 0 when unset.
     */
    private long accrualSchemeId;
    /**
     * Kept as the string code passed to the setter.
     */
    private String accrualFrequency;
    /** 计提类型：2 分组认定 */
    private String accrualType;
    private boolean individual;
    /** 计提对象实体及其基础资料id */
    private String entityKey;
    /**
     * Base-data id of the accrual object; it reads 0 when unset.
     */
    private long accrualObjId;
    /**
     * Filter for the scheme's objects; it is null if setCondition was never called, so a reader
     * must allow for that.
     */
    private QFilter condition;
    /** 账龄起算日期字段 */
    private String agingDateEntity;
    /**
     * Integer day count that defaults to 0.
     */
    private int agingStartDay;
    /** 账龄区间（按区间结束天数，无上限区间为 Integer.MAX_VALUE）与计提比例（百分比） */
    private Map<Integer, String> agingRange;
    /**
     * The rates are percentages, not fractions: a stored 5 stands for 5%, that is 0.05 of the base
     * amount.
     */
    private Map<Integer, BigDecimal> accrualPercentForScheme;
    /** 冲销规则 */
    private boolean offset;
    private boolean includePeriod;
    private String offsetBillEntity;
    private List<AccrualOffsetVo> offsetVoList;
    /**
     * These three field-name lists are stored separately from offsetVoList and are not derived
     * from it here, so a caller that sets the row list must also fill these lists itself.
     */
    private List<String> offsetFieldForReceivedBill;
    private List<String> offsetFieldForRecBill;
    private List<String> offsetedField;

    public long getAccrualSchemeId() {
        return accrualSchemeId;
    }

    public void setAccrualSchemeId(final long accrualSchemeId) {
        this.accrualSchemeId = accrualSchemeId;
    }

    public void setAccrualFrequency(final String accrualFrequency) {
        this.accrualFrequency = accrualFrequency;
    }

    public String getAccrualType() {
        return accrualType;
    }

    public void setAccrualType(final String accrualType) {
        this.accrualType = accrualType;
    }

    public void setIndividual(final boolean individual) {
        this.individual = individual;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(final String entityKey) {
        this.entityKey = entityKey;
    }

    public void setAccrualObjId(final long accrualObjId) {
        this.accrualObjId = accrualObjId;
    }

    public QFilter getCondition() {
        return condition;
    }

    public void setCondition(final QFilter condition) {
        this.condition = condition;
    }

    public String getAgingDateEntity() {
        return agingDateEntity;
    }

    public void setAgingDateEntity(final String agingDateEntity) {
        this.agingDateEntity = agingDateEntity;
    }

    public int getAgingStartDay() {
        return agingStartDay;
    }

    public void setAgingStartDay(final int agingStartDay) {
        this.agingStartDay = agingStartDay;
    }

    public Map<Integer, String> getAgingRange() {
        return agingRange;
    }

    /**
     * Stores the map itself, not a copy, so later changes through the caller's reference show up
     * in getAgingRange and the reverse.
     */
    public void setAgingRange(final Map<Integer, String> agingRange) {
        this.agingRange = agingRange;
    }

    public Map<Integer, BigDecimal> getAccrualPercentForScheme() {
        return accrualPercentForScheme;
    }

    /**
     * Like agingRange, this map is shared by reference with the caller.
     */
    public void setAccrualPercentForScheme(final Map<Integer, BigDecimal> accrualPercentForScheme) {
        this.accrualPercentForScheme = accrualPercentForScheme;
    }

    public boolean isOffset() {
        return offset;
    }

    public void setOffset(final boolean offset) {
        this.offset = offset;
    }

    public boolean isIncludePeriod() {
        return includePeriod;
    }

    public void setIncludePeriod(final boolean includePeriod) {
        this.includePeriod = includePeriod;
    }

    public String getOffsetBillEntity() {
        return offsetBillEntity;
    }

    public void setOffsetBillEntity(final String offsetBillEntity) {
        this.offsetBillEntity = offsetBillEntity;
    }

    public void setOffsetVoList(final List<AccrualOffsetVo> offsetVoList) {
        this.offsetVoList = offsetVoList;
    }

    public List<String> getOffsetFieldForReceivedBill() {
        return offsetFieldForReceivedBill;
    }

    public void setOffsetFieldForReceivedBill(final List<String> offsetFieldForReceivedBill) {
        this.offsetFieldForReceivedBill = offsetFieldForReceivedBill;
    }

    public List<String> getOffsetFieldForRecBill() {
        return offsetFieldForRecBill;
    }

    public void setOffsetFieldForRecBill(final List<String> offsetFieldForRecBill) {
        this.offsetFieldForRecBill = offsetFieldForRecBill;
    }

    public List<String> getOffsetedField() {
        return offsetedField;
    }

    public void setOffsetedField(final List<String> offsetedField) {
        this.offsetedField = offsetedField;
    }
}
