// Stand-in for the host platform's form test base class (compile-level: the members the scene test calls).
package kd.bos.unittest;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

import org.junit.Assert;

public abstract class AbstractJUnitTestPlugIn extends Assert {

    /** The host's form service as a test sees it. */
    public interface FormService {
        /** Runs the client actions (json) on the page; returns the texts the page showed, or null. */
        String batchInvokeAction(String pageId, String actionsJson);
    }

    protected IFormView view;
    protected FormService formService;
    protected String pageId;

    /** Prepares the data of the test; subclasses call it first. */
    public void initData() {
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public FormService getFormService() {
        return formService;
    }

    public String getPageId() {
        return pageId;
    }
}
