// Stand-in for the host platform's form view: a page with its model and form plug-ins, answering client actions.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * What the page sends back to the client is kept as responses ({action, ...}) until the form service
 * collects them.
 */
public class FormView implements IFormView {

    private final String pageId;
    private final FormShowParameter showParameter;
    private final FormModel model;
    private final List<AbstractFormPlugin> plugIns = new ArrayList<>();
    private final List<Map<String, Object>> responses = new ArrayList<>();

    public FormView(final String pageId, final FormShowParameter showParameter) {
        this.pageId = pageId;
        this.showParameter = showParameter;
        this.model = new FormModel(showParameter.getFormId());
    }

    void addPlugIn(final AbstractFormPlugin plugIn) {
        plugIn.setView(this);
        plugIns.add(plugIn);
    }

    /** The page was created: its new data is ready. */
    void created() {
        for (final AbstractFormPlugin plugIn : plugIns) {
            plugIn.afterCreateNewData(new EventObject(this));
        }
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    /** The entity the page's operations run on: the form's own. */
    protected String getEntityId() {
        return showParameter.getFormId();
    }

    @Override
    public IFormView getView(final String id) {
        return FormManager.get().getPage(id);
    }

    @Override
    public OperationResult invokeOperation(final String opKey) {
        return invokeOperation(opKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(final String opKey, final OperateOption option) {
        return showResult(OperationServiceHelper.executeOperate(opKey, getEntityId(),
                new DynamicObject[] {model.getDataEntity()}, option));
    }

    protected OperationResult showResult(final OperationResult result) {
        if (!result.isSuccess()) {
            respond("showOperationResult", "content", result.getMessage());
        }
        return result;
    }

    @Override
    public void showForm(final FormShowParameter parameter) {
        final FormView child = FormManager.get().open(parameter);
        respond("showForm", "formId", parameter.getFormId(), "pageId", child.getPageId());
    }

    @Override
    public void showTipNotification(final String message) {
        respond("showTipNotification", "content", message);
    }

    @Override
    public void close() {
        FormManager.get().close(pageId);
        respond("close", "pageId", pageId);
    }

    /** Runs one client action on the page: the control's event goes to the form's plug-ins. */
    protected void invokeAction(final String key, final String methodName, final List<Object> args,
            final Map<String, Object> postData) {
        if ("itemClick".equals(methodName)) {
            final String opKey = args.size() > 1 && args.get(1) != null ? args.get(1).toString() : "";
            final ItemClickEvent evt = new ItemClickEvent(new Control(key), (String) args.get(0), opKey);
            for (final AbstractFormPlugin plugIn : plugIns) {
                plugIn.itemClick(evt);
            }
            if (!opKey.isEmpty()) {
                invokeOperation(opKey);
            }
        } else if ("click".equals(methodName)) {
            final EventObject evt = new EventObject(new Control(key));
            for (final AbstractFormPlugin plugIn : plugIns) {
                plugIn.click(evt);
            }
        } else {
            throw new UnsupportedOperationException("client action " + methodName + " on " + key);
        }
    }

    protected void respond(final String action, final Object... keyValues) {
        final Map<String, Object> response = new LinkedHashMap<>();
        response.put("action", action);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            response.put((String) keyValues[i], keyValues[i + 1]);
        }
        responses.add(response);
    }

    /** The responses so far, cleared. */
    List<Map<String, Object>> takeResponses() {
        final List<Map<String, Object>> taken = new ArrayList<>(responses);
        responses.clear();
        return taken;
    }
}
