// Stand-in for the host platform's form view interface.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    String getPageId();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    /** The open page of that id, or null. */
    IFormView getView(String pageId);

    /** Runs the operation on the page's data (a list: on its selected rows) and shows a failure. */
    OperationResult invokeOperation(String opKey);

    OperationResult invokeOperation(String opKey, OperateOption option);

    /** Opens the form as a child page of this one. */
    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void close();
}
