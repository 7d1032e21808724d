// Replacement for the shared AR/AP library's initialization-record reader.
package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The org's record of the init entity (ar_init / ap_init); all getters cope with a missing one. */
public class InitHelper {

    private final DynamicObject init;

    public InitHelper(final long orgId, final String initEntity) {
        this.init = BusinessDataServiceHelper.loadSingle(initEntity, null,
                new QFilter[] {new QFilter("org", "=", orgId)});
    }

    /** The init record's id, or null when the org has none. */
    public Object getInitId() {
        return init == null ? null : init.getPkValue();
    }

    public boolean isFinishInit() {
        return init != null && init.getBoolean("isfinishinit");
    }

    public Date getStartDate() {
        return init == null ? null : init.getDate("startdate");
    }

    public Date getCurrentDate() {
        return init == null ? null : init.getDate("currentdate");
    }
}
