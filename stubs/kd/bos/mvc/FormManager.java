// Stand-in for the host platform's form service: opens forms as configured in form-registry.properties, keeps the open pages and runs client actions on them.
package kd.bos.mvc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.unittest.AbstractJUnitTestPlugIn;

/**
 * One line per form: {@code <formId> = <list|form> | <plug-in classes>}; a list's rows are records of
 * the entity named like the form. Test plug-ins listed on a form run on a page of it.
 */
public final class FormManager implements AbstractJUnitTestPlugIn.FormService {

    public static final String RESOURCE = "form-registry.properties";
    private static final FormManager INSTANCE = new FormManager();
    private static Properties registry;

    private final Map<String, FormView> pages = new HashMap<>();
    private long seq;

    static {
        MemoryStore.onReset(new Runnable() {
            public void run() {
                synchronized (INSTANCE) {
                    INSTANCE.pages.clear();
                }
            }
        });
    }

    private FormManager() {
    }

    public static FormManager get() {
        return INSTANCE;
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            registry = new Properties();
            try (InputStream in = FormManager.class.getClassLoader().getResourceAsStream(RESOURCE)) {
                if (in != null) {
                    registry.load(in);
                }
            } catch (IOException ex) {
                throw new IllegalStateException("cannot read " + RESOURCE, ex);
            }
        }
        return registry;
    }

    /** The form whose line lists the plug-in class. */
    public static String formOf(final Class<?> plugIn) {
        for (final String formId : registry().stringPropertyNames()) {
            for (final String name : registry().getProperty(formId).split("[|,]")) {
                if (name.trim().equals(plugIn.getName())) {
                    return formId;
                }
            }
        }
        throw new IllegalStateException(plugIn.getName() + " is on no form of " + RESOURCE);
    }

    /** Opens the form: a new page with the form's plug-ins, which then get afterCreateNewData. */
    public FormView open(final FormShowParameter parameter) {
        final String line = registry().getProperty(parameter.getFormId());
        if (line == null) {
            throw new IllegalStateException("form " + parameter.getFormId() + " is not registered in " + RESOURCE);
        }
        final String[] parts = (line + "|").split("\\|", -1);
        final FormView view;
        synchronized (this) {
            final String pageId = parameter.getFormId() + "#" + (++seq);
            view = "list".equals(parts[0].trim()) ? new ListView(pageId, parameter) : new FormView(pageId, parameter);
            pages.put(pageId, view);
        }
        try {
            for (final String name : parts[1].split(",")) {
                if (!name.trim().isEmpty()) {
                    final Class<?> cls = Class.forName(name.trim());
                    if (AbstractFormPlugin.class.isAssignableFrom(cls)) {
                        view.addPlugIn((AbstractFormPlugin) cls.newInstance());
                    }
                }
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot create the plug-ins of " + parameter.getFormId(), ex);
        }
        view.created();
        return view;
    }

    public synchronized FormView getPage(final String pageId) {
        return pages.get(pageId);
    }

    synchronized void close(final String pageId) {
        pages.remove(pageId);
    }

    /**
     * Runs the actions ([{key, methodName, args, postData:[{control state}, ...]}]) on the page in
     * order; returns what the page sent back, as JSON [{action, ...}].
     */
    @Override
    @SuppressWarnings("unchecked")
    public String batchInvokeAction(final String pageId, final String actionsJson) {
        final FormView view = getPage(pageId);
        if (view == null) {
            throw new IllegalStateException("page " + pageId + " is not open");
        }
        for (final Map<String, Object> action : SerializationUtils.fromJsonStringToList(actionsJson, Map.class)) {
            final List<Object> postData = (List<Object>) action.get("postData");
            final Map<String, Object> state = postData == null || postData.isEmpty()
                    ? Collections.<String, Object>emptyMap() : (Map<String, Object>) postData.get(0);
            view.invokeAction((String) action.get("key"), (String) action.get("methodName"),
                    (List<Object>) action.get("args"), state);
        }
        return SerializationUtils.toJsonString(view.takeResponses());
    }
}
