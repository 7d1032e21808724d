// Stand-in for the host platform's test plug-in runner, as a JUnit 4 runner.
package kd.bos.unittest;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.unittest.TestMethod;
import kd.bos.mvc.FormManager;
import kd.bos.orm.MemoryStore;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

/**
 * One test instance per class: the store is reset, the instance is bound to a new page of its form and
 * initData runs once; the tests then run on it in {@link TestMethod} order (unnumbered ones last).
 */
public class TestPlugInRunner extends BlockJUnit4ClassRunner {

    private Object test;
    private Exception initFailure;

    public TestPlugInRunner(final Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected List<FrameworkMethod> computeTestMethods() {
        final List<FrameworkMethod> methods = new ArrayList<>(super.computeTestMethods());
        methods.sort((a, b) -> Integer.compare(order(a), order(b)));
        return methods;
    }

    private static int order(final FrameworkMethod method) {
        final TestMethod order = method.getAnnotation(TestMethod.class);
        return order == null ? Integer.MAX_VALUE : order.value();
    }

    @Override
    protected synchronized Object createTest() throws Exception {
        if (test == null && initFailure == null) {
            try {
                MemoryStore.reset();
                final AbstractJUnitTestPlugIn plugIn = (AbstractJUnitTestPlugIn) super.createTest();
                final FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(FormManager.formOf(getTestClass().getJavaClass()));
                plugIn.setView(FormManager.get().open(parameter), FormManager.get());
                plugIn.initData();
                test = plugIn;
            } catch (Exception ex) {
                initFailure = ex;
            }
        }
        if (initFailure != null) {
            throw initFailure;
        }
        return test;
    }
}
