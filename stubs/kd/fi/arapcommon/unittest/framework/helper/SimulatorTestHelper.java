// Replacement for the shared AR/AP library's unit-test client simulator.
package kd.fi.arapcommon.unittest.framework.helper;

import kd.bos.form.IFormView;
import kd.bos.unittest.AbstractJUnitTestPlugIn;

/** Sends client actions (json) to a page through the test's form service. */
public class SimulatorTestHelper {

    private final AbstractJUnitTestPlugIn plugIn;

    public SimulatorTestHelper(final AbstractJUnitTestPlugIn plugIn) {
        this.plugIn = plugIn;
    }

    /** Runs the actions on the test's own page; returns what the page sent back (json). */
    public String invokeAction(final String actionsJson) {
        return plugIn.getFormService().batchInvokeAction(plugIn.getPageId(), actionsJson);
    }

    /** Runs the actions on the given page; returns what the page sent back (json). */
    public String invokeAction(final IFormView view, final String actionsJson) {
        return plugIn.getFormService().batchInvokeAction(view.getPageId(), actionsJson);
    }
}
