// Stand-in host: the client that acts as a user would (open forms and lists, set values, click, run operations,
// open an F7 and pick, pick rows in a list a form opened) and reads what the form shows.
package kd.bos.standin;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.entity.report.ReportColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportList;

public class Client {
    private final FormView view;

    public Client(FormView view) {
        this.view = view;
    }

    /** Signs a user in: the request context's current user and org. */
    public static void login(long userId, long orgId) {
        RequestContext.get().setCurrUserId(userId);
        RequestContext.get().setOrgId(orgId);
    }

    /** Saves a record of the entity (typed when it has metadata, open otherwise) from key/value pairs. */
    public static DynamicObject record(String entity, Object... keyValues) {
        DynamicObject obj = Store.newObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        Store.save(obj);
        return obj;
    }

    /** Opens a new bill or form. */
    public static Client open(String formId) {
        return open(formId, null);
    }

    /** Opens the stored bill with that id. */
    public static Client open(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return new Client(FormView.open(parameter, null));
    }

    /** Opens the list of an entity. */
    public static Client openList(String formId) {
        return openList(formId, null);
    }

    public FormView view() {
        return view;
    }

    /** Opens a child form from this one, as the program that calls the form would. */
    public Client show(FormShowParameter parameter) {
        view.showForm(parameter);
        return child();
    }

    /** The form this one opened last, or null. */
    public Client child() {
        return view.children.isEmpty() ? null : new Client(view.children.get(view.children.size() - 1));
    }

    public Object get(String key) {
        return view.getModel().getValue(key);
    }

    public Object get(String key, int row) {
        return view.getModel().getValue(key, row);
    }

    public Client set(String key, Object value) {
        view.getModel().setValue(key, value);
        return this;
    }

    public Client set(String key, Object value, int row) {
        view.getModel().setValue(key, value, row);
        return this;
    }

    public Client click(String key) {
        view.click(key);
        return this;
    }

    public OperationResult operate(String operateKey) {
        return view.invokeOperation(operateKey);
    }

    /** Opens the F7 of a basedata field; null when the form cancelled it. */
    public Client f7(String field) {
        return f7(field, -1);
    }

    public Client f7(String field, int row) {
        if (row >= 0) { // the F7 of a cell makes its row current
            view.getModel().setEntryCurrentRowIndex(Metadata.holderOf(Metadata.type(view.getFormShowParameter().getFormId()), field), row);
        }
        ListView list = view.openF7(field, row);
        return list == null ? null : new Client(list);
    }

    /** The records a list shows. */
    public List<DynamicObject> rows() {
        return ((ListView) view).rows();
    }

    /** The rows a list has selected, preselected ones first. */
    public java.util.Set<Object> selection() {
        return ((ListView) view).getSelection();
    }

    /** Selects rows in a list and confirms. */
    public Client pick(Object... pks) {
        ((ListView) view).select(pks);
        ((ListView) view).confirm();
        return this;
    }

    public void close() {
        view.close();
    }

    public List<String> tips() {
        return view.tips;
    }

    public List<String> errors() {
        return view.errors;
    }

    public Object returnData() {
        return view.getReturnData();
    }

    public boolean closed() {
        return view.isClosed();
    }

    /** Selects rows in an entry grid (none clears the selection). */
    public Client selectRows(String entryKey, int... rows) {
        view.selectRows(entryKey, rows);
        return this;
    }

    /** Opens a report form with the custom parameters that the program opening it gives. */
    public static Client openReport(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        customParams.forEach(parameter::setCustomParam);
        return new Client(ReportView.open(parameter));
    }

    /** Runs the report's query. */
    public Client query() {
        ((ReportView) view).query();
        return this;
    }

    /** The rows a report list shows (basedata columns as records). */
    public List<DynamicObject> reportRows(String list) {
        return ((ReportList) view.getControl(list)).getReportModel().getRows();
    }

    /** Whether a report list hides the column. */
    public boolean hidden(String list, String column) {
        return ((ReportList) view.getControl(list)).getColumns().stream().map(c -> (ReportColumn) c)
                .anyMatch(c -> c.getFieldKey().equals(column) && c.isHide());
    }

    /** Double-clicks a report list with these rows selected. */
    public Client doubleClick(String list, int... rows) {
        ((ReportList) view.getControl(list)).doubleClick(rows);
        return this;
    }

    /** Clicks an item of a toolbar. */
    public Client clickItem(String toolbarKey, String itemKey) {
        view.clickItem(toolbarKey, itemKey);
        return this;
    }

    /** Answers the confirm the form showed last. */
    public Client answer(MessageBoxResult result) {
        view.answerConfirm(result);
        return this;
    }

    public List<String> messages() {
        return view.messages;
    }

    /** Opens the list of an entity from another form (the list's parent form id). */
    public static Client openList(String formId, String parentFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setMultiSelect(true);
        parameter.setParentFormId(parentFormId);
        return new Client(FormView.open(parameter, null));
    }

    /** Selects rows in a list without confirming. */
    public Client select(Object... pks) {
        ((ListView) view).select(pks);
        return this;
    }

    /** Types a number into a basedata field (the F7 listeners hear it as typed input). */
    public Client type(String field, String number) {
        view.typeIn(field, -1, number);
        return this;
    }

    public List<String> confirms() {
        return view.confirms;
    }

    public boolean visible(String key) {
        return view.isVisible(key);
    }

    public boolean enabled(String key) {
        return view.isEnabled(key);
    }

    public boolean mustInput(String key) {
        return view.getControl(key).isMustInput();
    }

    /** The show parameter of the form this one asked to show last, or null. */
    public FormShowParameter shown() {
        return view.shownForms.isEmpty() ? null : view.shownForms.get(view.shownForms.size() - 1);
    }

    public boolean enabled(String key, int row) {
        return view.isEnabled(key, row);
    }

    /** Clicks a cell of an entry: the row becomes current, then the field's control is clicked. */
    public Client clickCell(String field, int row) {
        String entry = Metadata.holderOf(Metadata.type(view.getFormShowParameter().getFormId()), field);
        view.getModel().setEntryCurrentRowIndex(entry, row);
        return click(field);
    }

    /** Clicks the hyperlink of a cell in an entry grid. */
    public Client clickLink(String entryKey, String field, int row) {
        view.hyperLinkClick(entryKey, field, row);
        return this;
    }

    /** Imports rows (field key to value) into an entry. */
    public OperationResult importEntry(String entryKey, List<Map<String, Object>> rows) {
        return view.importEntry(entryKey, rows);
    }

    public ImportLogger importLog() {
        return view.importLogger;
    }

    public List<String> successes() {
        return view.successes;
    }

    /** Adds a row to an entry, as the grid's add-row button does; returns its index. */
    public int addRow(String entryKey) {
        return view.getModel().createNewEntryRow(entryKey);
    }

    /** The common filter columns of a list. */
    public List<String> filterColumns() {
        return ((ListView) view).filterColumns.stream().map(kd.bos.filter.FilterColumn::getFieldName).collect(java.util.stream.Collectors.toList());
    }
}
