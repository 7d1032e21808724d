// Stand-in for the host platform's form test plug-in base class: a JUnit 4 test run on a page of its form.
package kd.bos.unittest;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

import org.junit.Assert;
import org.junit.runner.RunWith;

/**
 * The runner opens the form the test plug-in is configured on, binds the test to that page and runs
 * {@link #initData()} once before the tests (see {@link TestPlugInRunner}).
 */
@RunWith(TestPlugInRunner.class)
public abstract class AbstractJUnitTestPlugIn extends Assert {

    /** The host's form service as a test sees it. */
    public interface FormService {
        /** Runs the client actions (json) on the page; returns what the page sent back (json). */
        String batchInvokeAction(String pageId, String actionsJson);
    }

    private IFormView view;
    private FormService formService;

    /** Prepares the data of the test; subclasses call it first. */
    public void initData() {
    }

    /** Binds the test to the page of its form. */
    public void setView(final IFormView view, final FormService formService) {
        this.view = view;
        this.formService = formService;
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
        return view.getPageId();
    }
}
