// Replacement for the shared AR/AP library's intercompany coordination of finance bills.
package kd.fi.arapcommon.service.fin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.ARSettleStatusEnum;

/**
 * A finance receivable whose customer is an internal company (bd_customer internal_company) gets the
 * counterpart bill in that company: an audited ap_finapbill with sourcebilltype / sourcebillid and rows
 * e_sourcebillid / e_sourcebillentryid pointing back, its supplier being the one whose internal company
 * is the bill's org. Unaudit deletes it.
 */
public class FinCoordinationService {

    /** Receivable field, payable field (a receivable field may fill several payable fields). */
    private static final String[][] HEAD = {{"currency", "currency"}, {"basecurrency", "basecurrency"},
        {"exchangerate", "exchangerate"}, {"quotation", "quotation"}, {"isincludetax", "isincludetax"}, {"bizdate", "bizdate"},
        {"bookdate", "bookdate"}, {"duedate", "duedate"}, {"amount", "amount"}, {"localamt", "amountbase"}, {"tax", "tax"},
        {"taxlocamt", "taxlocamt"}, {"recamount", "pricetaxtotal"}, {"reclocalamt", "pricetaxtotalbase"},
        {"recamount", "unsettleamount"}, {"reclocalamt", "unsettleamountbase"}, {"amount", "unverifyamount"},
        {"recamount", "uninvoicedamt"}};
    private static final String[][] ROW = {{"e_material", "e_material"}, {"e_expenseitem", "e_expenseitem"},
        {"e_measureunit", "e_measureunit"}, {"e_quantity", "e_quantity"}, {"e_unitprice", "e_unitprice"},
        {"e_taxunitprice", "e_taxunitprice"}, {"e_taxrate", "e_taxrate"}, {"e_amount", "e_amount"}, {"e_localamt", "e_amountbase"},
        {"e_tax", "e_tax"}, {"e_taxlocalamt", "e_taxlocalamt"}, {"e_recamount", "e_pricetaxtotal"},
        {"e_reclocalamt", "e_pricetaxtotalbase"}, {"e_recamount", "unlockamt"}, {"e_recamount", "unsettleamt"},
        {"e_reclocalamt", "unsettleamtbase"}, {"e_recamount", "e_uninvoicedamt"}, {"e_amount", "e_unverifyamount"}};
    private static final String[][] PLAN = {{"planduedate", "planduedate"}, {"planpricetax", "planpricetax"},
        {"planpricetaxloc", "planpricetaxloc"}, {"planpricetax", "unplanlockamt"}, {"planpricetax", "unplansettleamt"}};

    /** Creates the counterpart payables (once per receivable) in the same transaction. */
    public void kdtxCoordination(final DynamicObject[] bills) {
        final String srcEntity = "ar_finarbill";
        final String tgtEntity = "ap_finapbill";
        final String partnerType = "bd_customer";
        final String tgtPartnerType = "bd_supplier";
        final List<DynamicObject> targets = new ArrayList<>();
        for (final DynamicObject given : bills) {
            final DynamicObject stored = BusinessDataServiceHelper.loadSingle(given.getPkValue(), srcEntity);
            final DynamicObject src = stored == null ? given : stored;
            final long partnerId = src.getLong("asstact.id");
            final DynamicObject partner = partnerType.equals(src.getString("asstacttype")) && partnerId != 0L
                ? BusinessDataServiceHelper.loadSingle(partnerId, partnerType) : null;
            final DynamicObject company = partner == null ? null : partner.getDynamicObject("internal_company");
            if (company == null || QueryServiceHelper.exists(tgtEntity, new QFilter[] {new QFilter("sourcebilltype", "=", srcEntity),
                new QFilter("sourcebillid", "=", src.getLong("id"))})) {
                continue;
            }
            final DynamicObject tgt = BusinessDataServiceHelper.newDynamicObject(tgtEntity);
            tgt.set("org", company);
            tgt.set("asstacttype", tgtPartnerType);
            tgt.set("asstact", BusinessDataServiceHelper.loadSingle(tgtPartnerType, "id,number,name",
                new QFilter[] {new QFilter("internal_company.id", "=", src.getLong("org.id"))}));
            copy(src, tgt, HEAD);
            copyRows(src, tgt, "entry", "detailentry", ROW, true);
            copyRows(src, tgt, "planentity", "planentity", PLAN, false);
            tgt.set("sourcebilltype", srcEntity);
            tgt.set("sourcebillid", src.getLong("id"));
            tgt.set("settlestatus", ARSettleStatusEnum.UNSETTLE.getValue());
            tgt.set("billstatus", "C");
            tgt.set("auditdate", new Date());
            tgt.set("billno", CodeRuleServiceHelper.getNumber(tgtEntity, tgt, null));
            targets.add(tgt);
        }
        SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
    }

    private static void copy(final DynamicObject src, final DynamicObject tgt, final String[][] fields) {
        for (final String[] f : fields) {
            final Object v = src.get(f[0]);
            if (v != null) {
                tgt.set(f[1], v);
            }
        }
    }

    private static void copyRows(final DynamicObject src, final DynamicObject tgt, final String srcKey, final String tgtKey,
            final String[][] fields, final boolean link) {
        for (final DynamicObject row : src.getDynamicObjectCollection(srcKey)) {
            final DynamicObject tgtRow = tgt.getDynamicObjectCollection(tgtKey).addNew();
            copy(row, tgtRow, fields);
            if (link) {
                tgtRow.set("e_sourcebillid", src.getLong("id"));
                tgtRow.set("e_sourcebillentryid", row.getLong("id"));
            }
        }
    }
}
