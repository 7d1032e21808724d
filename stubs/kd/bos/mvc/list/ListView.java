// Stand-in for the host platform's list view: filters and selects rows of the list's entity.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.list.ListSelectedRow;
import kd.bos.list.ListSelectedRowCollection;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {

    private final List<QFilter> filters = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(final String pageId, final FormShowParameter showParameter) {
        super(pageId, showParameter);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Runs the operation on the selected rows. */
    @Override
    public OperationResult invokeOperation(final String opKey, final OperateOption option) {
        return showResult(OperationServiceHelper.executeOperate(opKey, getEntityId(),
                selectedRows.getPrimaryKeyValues(), option));
    }

    /**
     * commonSearch: args are the common and the fast filters ({FieldName:[..], Value:[..]}), a filled
     * value filters its field by "like"; entryRowClick: the client's selection (postData selDatas,
     * primary key first) selects those rows the filters list.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void invokeAction(final String key, final String methodName, final List<Object> args,
            final Map<String, Object> postData) {
        if ("commonSearch".equals(methodName)) {
            filters.clear();
            for (final Object group : args.subList(0, 2)) {
                for (final Object f : (List<Object>) group) {
                    final String field = first(((Map<String, Object>) f).get("FieldName"));
                    final String value = first(((Map<String, Object>) f).get("Value"));
                    if (!value.isEmpty()) {
                        filters.add(new QFilter(field, "like", "%" + value + "%"));
                    }
                }
            }
        } else if ("entryRowClick".equals(methodName)) {
            final Map<String, Object> state = (Map<String, Object>) postData.get(key);
            final List<Object> pks = new ArrayList<>();
            for (final Object data : (List<Object>) state.get("selDatas")) {
                pks.add(((List<Object>) data).get(0));
            }
            final List<QFilter> rowFilters = new ArrayList<>(filters);
            rowFilters.add(new QFilter("id", "in", pks));
            selectedRows.clear();
            for (final DynamicObject row : QueryServiceHelper.query(getEntityId(), "id", rowFilters.toArray(new QFilter[0]))) {
                selectedRows.add(new ListSelectedRow(row.get("id")));
            }
        } else {
            super.invokeAction(key, methodName, args, postData);
        }
    }

    private static String first(final Object values) {
        final List<?> list = (List<?>) values;
        return list == null || list.isEmpty() || list.get(0) == null ? "" : list.get(0).toString();
    }
}
