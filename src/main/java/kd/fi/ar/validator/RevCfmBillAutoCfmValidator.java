/*
 * Blocks manual revenue confirmation from an estimated receivable when the bill's org has
 * parameter ar_005 on and a downstream finance receivable with billstatus C already exists.
 * getSrcBusArIds runs first: it caches ar_005 per org in org005Map and gathers the entry source
 * ids of bills sourced from ar_busbill. validate then follows BOTP links from those ids to
 * ar_finarbill, loads the linked bills with billstatus C, and collects their entry source ids. A
 * bill with any entry pointing at one of those ids gets a single error.
 */
package kd.fi.ar.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.helper.SystemParameterHelper;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * @Description: 自动确认收入的单据不允许手工确认
 */
public class RevCfmBillAutoCfmValidator extends AbstractExecControlValidator {

    /**
     * Per-org cache of the ar_005 parameter, filled by getSrcBusArIds so each org is queried once
     * per validator instance; validate reads it later and depends on that earlier fill.
     */
    Map<Long,Boolean> org005Map = new HashMap<>(1);

    @Override
    public Set<String> preparePropertys() {
        // Returns an empty set, so this validator asks for no extra properties.
        return new HashSet<>(2);
    }

    @Override
    public void validate() {

        // Must run before the loop below, because it puts every bill's org into org005Map; an
        // empty result means no bill qualifies and nothing further is checked.
        Set<Long> arBusIds = getSrcBusArIds();
        if (arBusIds.size() > 0) {
            Map<String, HashSet<Long>> targetBills = BOTPHelper.findTargetBills("ar_busbill", arBusIds.toArray(new Long[0]));
            HashSet<Long> finarids = targetBills.get("ar_finarbill");
            DynamicObject[] finarbills = BusinessDataServiceHelper.load("ar_finarbill",
                    "id,entry.e_srcid",
                    new QFilter[] {
                            new QFilter("id", "in",finarids),
                            new QFilter("billstatus", "=","C")
                });
            Set<Long> errBusIds = new HashSet<>(8);
            for (DynamicObject finarbill : finarbills) {
                DynamicObjectCollection entrys = finarbill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    // Collects the upstream estimated-bill ids that the loaded finance bills were
                    // generated from.
                    errBusIds.add(entry.getLong("e_srcid"));
                }
            }

            if (errBusIds.size() > 0) {
                //数据校验
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    String srcBillType = bill.getString("sourcebilltype");
                    long orgPk = bill.getLong("org.id");
                    // getSrcBusArIds stored a value for every bill's org in this batch, so this
                    // lookup finds an entry.
                    boolean ar005 = org005Map.get(orgPk);
                    if(ar005 && "ar_busbill".equals(srcBillType)){
                        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : entrys) {
                            Long srcId =entry.getLong("e_sourcebillid");
                            if(errBusIds.contains(srcId)){
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("应收收入同时确认参数已打开，上游暂估应收单对应下游财务应收单已自动生成收入确认单，不允许从暂估确认收入。",
                                        "RevCfmBillAutoCfmValidator_0", "fi-ar-opplugin"));
                                // One matching entry is enough; the break keeps the same error
                                // from being added once per row.
                                break;
                            }
                        }
                    }
                }
            }
        }

    }


    /**
     * 获取开启参数ar_005且源单为暂估应收单时的源单ID
     */
    private Set<Long> getSrcBusArIds() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        Set<Long> arBusIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String srcBillType = bill.getString("sourcebilltype");
            long orgPk = bill.getLong("org.id");
            Boolean ar005 = org005Map.get(orgPk);
            if (ar005 == null) {
                ar005 = SystemParameterHelper.getParameterBoolean(orgPk, "ar_005");
                org005Map.put(orgPk, ar005);
            }
            if (ar005 && "ar_busbill".equals(srcBillType)) {

                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    arBusIds.add(entry.getLong("e_sourcebillid"));
                }
            }


        }
        return arBusIds;
    }

}
