/*
 * Computes bad-debt provisions per accrual scheme for one organisation and saves one prepare bill
 * per scheme, counterparty and base currency. For each scheme it queries receivables that are
 * audited or opening data up to the cutoff, and puts each non-zero balance into the aging range
 * whose end day covers its age. It then converts each balance to base currency, deducts offsets,
 * applies the range percentage and subtracts the previous period's provision. The rate table, rate
 * date and rate cache are instance state set by badDebtAccrual and read by toLocal. A missing rate
 * stops the run before anything is saved and marks the result failed.
 */
package kd.fi.ar.business.service.baddebtnew;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.vo.baddebtnew.AccrualResult;
import kd.fi.ar.vo.baddebtnew.AccrualScheme;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 坏账计提（备抵法，分组认定）：按各方案的计提对象与过滤条件取组织内截止日的应收余额，按账龄区间分段、乘计提比例、
 * 折算本位币，扣除冲销金额及上期已计提金额，按 方案 + 往来户 + 本位币 生成坏账准备单（ar_baddebtpreparebill）
 */
public class BadDebtAccrualService {

    private static final String PREPARE_BILL = "ar_baddebtpreparebill";
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final Long orgId;
    /** 计提期间，期初为 0 */
    private final Long periodId;
    /**
     * Set on each badDebtAccrual call before any conversion, and read by toLocal.
     */
    private Long exrateTableId;
    private Date exchangeRateDate;
    /**
     * Rates keyed by source and base currency ids, reused by every conversion this instance makes,
     * across schemes and calls.
     */
    private final Map<String, BigDecimal> rateCache = new HashMap<>(8);

    public BadDebtAccrualService(final Long orgId, final Long periodId) {
        this.orgId = orgId;
        // A null period is stored as 0, the value that marks opening-period accrual in filters and
        // in saved bills.
        this.periodId = periodId == null ? 0L : periodId;
    }

    /**
     * 执行计提
     *
     * @param prePeriodId 上一计提期间（0 表示期初）
     * @param schemes 分组计提方案
     * @param isPeriod 是否期初计提（期初不扣上期）
     * @param exrateTableId 汇率表
     * @param exchangeRateDate 汇率日期
     */
    public AccrualResult badDebtAccrual(final Long prePeriodId, final List<AccrualScheme> schemes, final boolean isPeriod,
            final Long exrateTableId, final Date exchangeRateDate) {
        this.exrateTableId = exrateTableId;
        this.exchangeRateDate = exchangeRateDate;
        final AccrualResult result = new AccrualResult();
        // 截止日：期间结束日期，期初取汇率日期（启用期间开始前一天）
        Date endDate = exchangeRateDate;
        // With a real period the cutoff is the period's end date; if the period or its end date
        // cannot be read, the exchange-rate date is kept.
        if (periodId != 0L) {
            final DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period", "id,enddate");
            if (period != null && period.getDate("enddate") != null) {
                endDate = period.getDate("enddate");
            }
        }
        final Date cutoff = DateUtils.getDataFormat(endDate, true);
        // 上期已计提（应提余额），按 方案|往来户|本位币
        final Map<String, DynamicObject> preMap = new LinkedHashMap<>(16);
        // For opening accrual preMap stays empty, so every bill's previous amount is zero and no
        // reversal bills are made.
        if (!isPeriod) {
            for (final DynamicObject pre : QueryServiceHelper.query(PREPARE_BILL,
                    "accrualscheme,asstacttype,asstact,basecurrency,shouldamt",
                    new QFilter[] { new QFilter("org", "=", orgId),
                            new QFilter("period", "=", prePeriodId == null ? 0L : prePeriodId) })) {
                // Keys match the scheme|counterparty|currency keys built later; if two earlier
                // bills share a key, the last one read wins.
                preMap.put(pre.getLong("accrualscheme") + "|" + pre.getLong("asstact") + "|" + pre.getLong("basecurrency"), pre);
            }
        }
        final List<DynamicObject> bills = new ArrayList<>(16);
        for (final AccrualScheme scheme : schemes) {
            // 往来户|本位币 -> 区间结束天数 -> 本位币余额
            final Map<String, TreeMap<Integer, BigDecimal>> balances = new LinkedHashMap<>(16);
            final Map<String, DynamicObject> heads = new HashMap<>(16);
            // Range keys are the end day of each aging range, sorted so that ceilingKey can find
            // the range for a day count.
            final TreeMap<Integer, String> ranges = new TreeMap<>(scheme.getAgingRange());
            final String agingField = isEmpty(scheme.getAgingDateEntity()) ? "bizdate" : scheme.getAgingDateEntity();
            // Business receivables are measured by their uninvoiced amount; every other entity is
            // measured by its unsettled amount.
            final String amtField = "ar_busbill".equals(scheme.getEntityKey()) ? "uninvoicedamt" : "unsettleamount";
            // A fresh filter list per scheme keeps one scheme's condition out of the next scheme's
            // query.
            final List<QFilter> filters = baseFilters(cutoff);
            if (scheme.getCondition() != null) {
                filters.add(scheme.getCondition());
            }
            final LocalDate end = day(endDate);
            for (final DynamicObject bill : QueryServiceHelper.query(scheme.getEntityKey(),
                    "id,asstacttype,asstact,currency,basecurrency,basecurrency.amtprecision prec," + amtField + " amt,"
                            + agingField + " agingdate", filters.toArray(new QFilter[0]))) {
                final Date agingDate = bill.getDate("agingdate");
                if (agingDate == null || bill.getBigDecimal("amt").signum() == 0) {
                    continue;
                }
                // Age is the number of whole calendar days from the aging date to the period end,
                // both taken in the system time zone.
                final long days = ChronoUnit.DAYS.between(day(agingDate), end);
                // A day count below the scheme's start day, or past the last range end, gives no
                // range, and the row is ignored; with range ends 30, 90 and 365, 45 days falls in
                // the range keyed 90 and 400 days falls in none.
                final Integer rangeKey = days < scheme.getAgingStartDay() ? null : ranges.ceilingKey((int) Math.min(days, Integer.MAX_VALUE));
                if (rangeKey == null) {
                    continue;
                }
                final BigDecimal local = toLocal(bill, bill.getBigDecimal("amt"), result);
                // A missing exchange rate has already marked the result failed, and returning here
                // discards every bill built so far.
                if (local == null) {
                    return result;
                }
                final String key = bill.getLong("asstact") + "|" + baseCurrency(bill);
                // The first receivable of each group supplies the header fields and amount
                // precision for that group's bill.
                heads.putIfAbsent(key, bill);
                final TreeMap<Integer, BigDecimal> buckets = balances.computeIfAbsent(key, k -> new TreeMap<>());
                buckets.merge(rangeKey, local, BigDecimal::add);
            }
            // Offsets are summed only for schemes that enable them; sumOffset can fail on a rate,
            // which the next check catches.
            final Map<String, BigDecimal> offsets = scheme.isOffset() ? offsets(scheme, cutoff, result) : new HashMap<>(1);
            if (!result.isSuccess()) {
                return result;
            }
            for (final Map.Entry<String, TreeMap<Integer, BigDecimal>> entry : balances.entrySet()) {
                final DynamicObject head = heads.get(entry.getKey());
                // Removing the matched earlier bill leaves in preMap only earlier bills with no
                // current balance, which the loop below handles.
                final DynamicObject pre = preMap.remove(scheme.getAccrualSchemeId() + "|" + entry.getKey());
                bills.add(buildBill(scheme, head, entry.getValue(), ranges, offsets.get(entry.getKey()), pre, isPeriod, endDate));
            }
            // 上期计提而本期已无余额的往来户：本期应提为 0，冲回上期金额
            for (final DynamicObject pre : new ArrayList<>(preMap.values())) {
                if (pre.getLong("accrualscheme") == scheme.getAccrualSchemeId()) {
                    preMap.remove(pre.getLong("accrualscheme") + "|" + pre.getLong("asstact") + "|" + pre.getLong("basecurrency"));
                    // The earlier bill serves as both head and previous amount, with no aging
                    // buckets, so the new bill has a zero balance and a negative accrual equal to
                    // the earlier provision.
                    bills.add(buildBill(scheme, pre, new TreeMap<>(), ranges, null, pre, isPeriod, endDate));
                }
            }
        }
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
        result.setBillCount(bills.size());
        return result;
    }

    /**
     * 组织、截止日之前，已审核（或期初录入）的单据
     */
    private List<QFilter> baseFilters(final Date cutoff) {
        final List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("bizdate", "<=", cutoff));
        // A row qualifies when it is audited (status C) or flagged as opening data, combined with
        // the organisation and cutoff filters.
        filters.add(new QFilter("billstatus", "=", "C").or(new QFilter("isperiod", "=", Boolean.TRUE)));
        return filters;
    }

    /**
     * 冲销金额（本位币），按 往来户|本位币：收款单（含期初时）、出纳收款单及被冲销单据上冲销字段的合计
     */
    private Map<String, BigDecimal> offsets(final AccrualScheme scheme, final Date cutoff, final AccrualResult result) {
        final Map<String, BigDecimal> offsets = new HashMap<>(16);
        if (scheme.isIncludePeriod()) {
            // Received bills count only when the scheme includes opening data; cashier receipts
            // always count and are matched by their payer field.
            sumOffset("ar_receivedbill", "asstact", scheme.getOffsetFieldForReceivedBill(), cutoff, offsets, result);
        }
        sumOffset("cas_recbill", "payer", scheme.getOffsetFieldForRecBill(), cutoff, offsets, result);
        // The offset-bill entity is summed separately only when it differs from the entity being
        // accrued.
        if (!scheme.getOffsetBillEntity().equals(scheme.getEntityKey())) {
            sumOffset(scheme.getOffsetBillEntity(), "asstact", scheme.getOffsetedField(), cutoff, offsets, result);
        }
        return offsets;
    }

    private void sumOffset(final String entity, final String custField, final List<String> fields, final Date cutoff,
            final Map<String, BigDecimal> offsets, final AccrualResult result) {
        final StringBuilder select = new StringBuilder("id,currency,basecurrency,").append(custField).append(" asstact");
        // Each non-empty offset field is selected under the alias f0, f1 and so on, and n ends as
        // the number of aliases.
        int n = 0;
        for (final String field : fields) {
            if (!isEmpty(field)) {
                select.append(',').append(field).append(" f").append(n++);
            }
        }
        // Nothing is queried when no offset field is configured or an earlier step has already
        // failed.
        if (n == 0 || !result.isSuccess()) {
            return;
        }
        for (final DynamicObject row : QueryServiceHelper.query(entity, select.toString(),
                baseFilters(cutoff).toArray(new QFilter[0]))) {
            BigDecimal amt = BigDecimal.ZERO;
            for (int i = 0; i < n; i++) {
                // All configured offset fields of a row are added before conversion, so one rate
                // lookup covers the whole row.
                amt = amt.add(row.getBigDecimal("f" + i));
            }
            final BigDecimal local = toLocal(row, amt, result);
            if (local == null) {
                return;
            }
            // Keys use the same counterparty|base-currency form as the balances, so offsets line
            // up with the balance groups.
            offsets.merge(row.getLong("asstact") + "|" + baseCurrency(row), local, BigDecimal::add);
        }
    }

    /**
     * 生成一张坏账准备单：分录为各账龄区间（冲销先抵减账龄最长的区间），表头为合计、上期已提与本期计提
     */
    private DynamicObject buildBill(final AccrualScheme scheme, final DynamicObject head, final TreeMap<Integer, BigDecimal> buckets,
            final TreeMap<Integer, String> ranges, final BigDecimal offset, final DynamicObject pre, final boolean isPeriod,
            final Date bizDate) {
        // A missing or zero currency precision falls back to two decimals.
        final int precision = head.getInt("prec") > 0 ? head.getInt("prec") : 2;
        final DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(PREPARE_BILL);
        bill.set("org", orgId);
        bill.set("period", periodId);
        bill.set("isperiod", isPeriod);
        bill.set("isvoucher", Boolean.FALSE);
        bill.set("bizdate", bizDate);
        bill.set("accrualscheme", scheme.getAccrualSchemeId());
        bill.set("accrualtype", scheme.getAccrualType());
        bill.set("entityobject", scheme.getEntityKey());
        bill.set("asstacttype", head.getString("asstacttype"));
        bill.set("asstact", head.getLong("asstact"));
        bill.set("basecurrency", baseCurrency(head));
        BigDecimal remainOffset = offset == null ? BigDecimal.ZERO : offset;
        BigDecimal balance = BigDecimal.ZERO;
        BigDecimal should = BigDecimal.ZERO;
        // Buckets are walked from the longest aging range down, so offsets are used up on the
        // oldest balances first.
        for (final Map.Entry<Integer, BigDecimal> bucket : buckets.descendingMap().entrySet()) {
            // Each bucket absorbs at most its own balance and never a negative amount; an offset
            // of 500 against buckets 90: 300 and 30: 400 deducts 300 and then 200, leaving nets of
            // 0 and 200.
            final BigDecimal deduct = remainOffset.min(bucket.getValue()).max(BigDecimal.ZERO);
            remainOffset = remainOffset.subtract(deduct);
            final BigDecimal net = bucket.getValue().subtract(deduct).setScale(precision, RoundingMode.HALF_UP);
            final BigDecimal rate = scheme.getAccrualPercentForScheme().get(bucket.getKey());
            // The percentage is divided by 100 and rounded to the precision; for example, a net of
            // 200 at rate 5 gives 10.00.
            final BigDecimal amt = net.multiply(rate).divide(HUNDRED, precision, RoundingMode.HALF_UP);
            final DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
            row.set("section", ranges.get(bucket.getKey()));
            row.set("e_balanceamt", net);
            row.set("e_offsetamt", deduct);
            row.set("e_accrualrate", rate);
            row.set("e_shouldamt", amt);
            balance = balance.add(net);
            should = should.add(amt);
        }
        final BigDecimal preAmt = pre == null ? BigDecimal.ZERO : pre.getBigDecimal("shouldamt");
        bill.set("balanceamt", balance);
        // Only the offset actually deducted is recorded; any surplus over the total balance is
        // left out.
        bill.set("offsetamt", (offset == null ? BigDecimal.ZERO : offset).subtract(remainOffset));
        bill.set("shouldamt", should);
        bill.set("preaccrualamt", preAmt);
        // Accrual is the change in provision against the earlier bill, and it is negative when the
        // required provision fell.
        bill.set("accrualamt", should.subtract(preAmt));
        return bill;
    }

    /**
     * 原币折本位币：按汇率表、汇率日期取 原币 -> 本位币 的直接汇率；取不到汇率时计提失败
     */
    private BigDecimal toLocal(final DynamicObject row, final BigDecimal amt, final AccrualResult result) {
        final long cur = row.getLong("currency");
        final long base = baseCurrency(row);
        // Rows already in base currency, or with no currency, keep their amount unconverted.
        if (cur == base || cur == 0L) {
            return amt;
        }
        final String key = cur + "|" + base;
        BigDecimal rate = rateCache.get(key);
        if (rate == null) {
            rate = BaseDataServiceHelper.getExchangeRate(exrateTableId, cur, base, exchangeRateDate);
            if (rate == null) {
                result.fail(String.format(ResManager.loadKDString("汇率表中不存在币别%1$s到本位币%2$s在%3$tF的汇率。",
                        "BadDebtAccrualService_0", "fi-ar-business"), cur, base, exchangeRateDate));
                return null;
            }
            rateCache.put(key, rate);
        }
        // The product is left unrounded; rounding happens per aging bucket when the bill is built.
        return amt.multiply(rate);
    }

    private static long baseCurrency(final DynamicObject row) {
        final long base = row.getLong("basecurrency");
        // Rows without a base currency are treated as already being in their own currency.
        return base == 0L ? row.getLong("currency") : base;
    }

    private static LocalDate day(final Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static boolean isEmpty(final String s) {
        return s == null || s.trim().isEmpty();
    }
}
