// Stand-in for the host platform's form plug-in base class: the view hands it the form's events.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;

public abstract class AbstractFormPlugin {

    private IFormView view;

    public void setView(final IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    /** After the page's new data was created (a form opened). */
    public void afterCreateNewData(final EventObject e) {
    }

    /** A toolbar item was clicked. */
    public void itemClick(final ItemClickEvent evt) {
    }

    /** A control (button) was clicked; the source is the control. */
    public void click(final EventObject evt) {
    }
}
