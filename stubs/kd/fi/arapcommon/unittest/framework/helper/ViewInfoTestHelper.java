// Replacement for the shared AR/AP library's unit-test view helper.
package kd.fi.arapcommon.unittest.framework.helper;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.unittest.AbstractJUnitTestPlugIn;

public final class ViewInfoTestHelper {

    /** Runs the actions on the parent page and returns the page they opened (the last one), or null. */
    @SuppressWarnings("rawtypes")
    public static IFormView getChildView(final IFormView parent, final String actionsJson,
            final AbstractJUnitTestPlugIn plugIn) {
        final String responses = plugIn.getFormService().batchInvokeAction(parent.getPageId(), actionsJson);
        IFormView child = null;
        for (final Map response : SerializationUtils.fromJsonStringToList(responses, Map.class)) {
            if ("showForm".equals(response.get("action"))) {
                child = parent.getView((String) response.get("pageId"));
            }
        }
        return child;
    }
}
