// Replacement for the shared AR/AP library's base operation plug-in.
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * Base of the AR/AP operation plug-ins: every event goes on to the host's base; the operation's option is
 * kept in {@link #operateOption} for the subclasses.
 */
public class ArapBaseOp extends AbstractOperationServicePlugIn {

    /** The option the operation runs with. */
    protected OperateOption operateOption;

    @Override
    public void setOption(final OperateOption option) {
        super.setOption(option);
        this.operateOption = option;
    }
}
