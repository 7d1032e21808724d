/*
 * List plugin for the receivable initialization records. Its btn_policy button opens the
 * ar_initsetting form. With a row selected, it loads only that record's org and finish flag and
 * runs InitSettingPlugin.checkReset. It then either shows the refusal or passes the record's key
 * as INIT_ID, so the settings form opens prefilled. With nothing selected it opens an empty form.
 */
package kd.fi.ar.formplugin.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListSelectedRowCollection;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 应收初始化一览：初始化设置按钮打开初始化设置；选中行时带出该组织的设置，已结束初始化或存在业务单据的组织不能重新设置
 */
public class InitListPlugin extends AbstractListPlugin {

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_policy".equals(evt.getItemKey())) {
            showInitSetting();
        }
    }

    private void showInitSetting() {
        final FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ar_initsetting");
        final ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        // Only the first selected row is used; any further selected rows are ignored.
        if (!rows.isEmpty()) {
            final DynamicObject init = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(),
                    "ar_init", "org,isfinishinit");
            final String error = InitSettingPlugin.checkReset(init.getLong("org.id"), init.getBoolean("isfinishinit"));
            if (error != null) {
                getView().showTipNotification(error);
                return;
            }
            parameter.setCustomParam(InitSettingPlugin.INIT_ID, init.getPkValue());
        }
        getView().showForm(parameter);
    }
}
