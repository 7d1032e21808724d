/*
 * Settings form for starting receivable initialization for one or more organizations. When opened
 * from the list with INIT_ID, it prefills its fields from that ar_init record. Pressing btnok runs
 * save, which checks each chosen org with checkReset, creates or overwrites the org's ar_init
 * record starting at the chosen period, and writes the ar_003 parameter. checkReset is shared with
 * InitListPlugin, so the list and the form refuse the same orgs.
 */
package kd.fi.ar.formplugin.init;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * 应收初始化设置：确定时为所选组织保存初始化数据（起始期间、本位币、汇率表、政策类型、坏账处理策略）
 * 和结算方式参数 ar_003；已结束初始化或存在业务单据的组织不能重新设置
 */
public class InitSettingPlugin extends AbstractFormPlugin {

    /** 列表带入的初始化数据 id */
    static final String INIT_ID = "initid";

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // No INIT_ID means a fresh setup, so the form keeps its default empty values.
        final Object initId = getView().getFormShowParameter().getCustomParam(INIT_ID);
        if (initId == null) {
            return;
        }
        // 修改已有的设置：带出该组织的初始化数据和结算方式
        final DynamicObject init = BusinessDataServiceHelper.loadSingle(initId, "ar_init");
        // The orgs field holds a collection; editing an existing record limits it to that record's
        // single org.
        final DynamicObjectCollection orgs = new DynamicObjectCollection();
        orgs.add(init.getDynamicObject("org"));
        final IDataModel model = getModel();
        model.setValue("orgs", orgs);
        for (final String field : new String[] {"periodtype", "startperiod", "policytype", "exratetable", "baddebtpolicy"}) {
            model.setValue(field, init.get(field));
        }
        // The form field currency maps to standardcurrency on ar_init, unlike the fields copied by
        // name above.
        model.setValue("currency", init.get("standardcurrency"));
        model.setValue("settlemodel", SystemParameterHelper.getARAppParameter(init.getLong("org.id"), "ar_003"));
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            save();
        }
    }

    private void save() {
        final IDataModel model = getModel();
        final DynamicObject startPeriod = (DynamicObject) model.getValue("startperiod");
        final List<String> errors = new ArrayList<>();
        // Each org is handled on its own: a refused org is recorded and skipped, while the orgs
        // before and after it are still saved, so a run can partly succeed.
        for (final DynamicObject org : (DynamicObjectCollection) model.getValue("orgs")) {
            final long orgId = org.getLong("id");
            DynamicObject init = BusinessDataServiceHelper.loadSingle("ar_init", null,
                    new QFilter[] {new QFilter("org", "=", orgId)});
            // An org with no ar_init record counts as not finished, so only the business-bill
            // check applies to it.
            final String error = checkReset(orgId, init != null && init.getBoolean("isfinishinit"));
            if (error != null) {
                errors.add(org.getString("name") + "：" + error);
                continue;
            }
            if (init == null) {
                init = BusinessDataServiceHelper.newDynamicObject("ar_init");
                init.set("org", org);
            }
            // 从起始期间开始：当前期间为起始期间，启用日期、当前日期为起始期间的开始日期
            init.set("periodtype", model.getValue("periodtype"));
            init.set("startperiod", startPeriod);
            init.set("curperiod", startPeriod);
            init.set("startdate", startPeriod.getDate("begindate"));
            init.set("currentdate", startPeriod.getDate("begindate"));
            init.set("standardcurrency", model.getValue("currency"));
            init.set("exratetable", model.getValue("exratetable"));
            init.set("policytype", model.getValue("policytype"));
            init.set("baddebtpolicy", model.getValue("baddebtpolicy"));
            // Saving clears the finish flag, so checkReset will not refuse this org on that ground
            // the next time.
            init.set("isfinishinit", Boolean.FALSE);
            SaveServiceHelper.save(new DynamicObject[] {init});
            final Map<String, Object> params = new HashMap<>(1);
            params.put("ar_003", model.getValue("settlemodel"));
            // The ar_003 parameter is written for each org right after its record is saved, with
            // the same form value for every org.
            SystemParameterHelper.setSystemParameter(true, orgId, params);
        }
        // The form closes only when no org was refused; otherwise it stays open and lists each
        // refused org name with its reason, one per line.
        if (errors.isEmpty()) {
            getView().close();
        } else {
            getView().showTipNotification(String.join("\n", errors));
        }
    }

    /**
     * 组织不能重新设置的原因：已结束初始化、存在业务单据；可以设置时为 null
     */
    static String checkReset(final long orgId, final boolean finished) {
        // The finish flag is checked first, so a finished org is refused without any queries.
        if (finished) {
            return ResManager.loadKDString("该组织已结束初始化，不能重新设置", "InitSettingPlugin_0", "fi-ar-formplugin", new Object[0]);
        }
        final QFilter[] orgFilter = {new QFilter("org", "=", orgId)};
        // One existing bill in any of the three entities for the org is enough; the first entity
        // with a match decides the message.
        for (final String entity : new String[] {"ar_busbill", "ar_finarbill", "ar_receivedbill"}) {
            if (QueryServiceHelper.exists(entity, orgFilter)) {
                return ResManager.loadKDString("该组织存在业务单据，不能重新设置", "InitSettingPlugin_1", "fi-ar-formplugin", new Object[0]);
            }
        }
        return null;
    }
}
