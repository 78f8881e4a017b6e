// Stand-in host: an open form built from its metadata, with its plug-ins, controls, operations and child forms.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class FormView implements IFormView, IBillView {
    protected final FormShowParameter parameter;
    protected final JSONObject meta;
    protected final FormView parent;
    protected final FormModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    /** What the form showed the user: tips, errors and other messages. */
    public final List<String> tips = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    /** The show parameters of the forms this form asked to show, and the ones that opened. */
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<FormView> children = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    /** Opens the form that the parameter names; null when it has no metadata (a list opens for any entity). */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        JSONObject meta = Metadata.form(parameter.getFormId());
        FormView view;
        if (parameter instanceof ListShowParameter) {
            view = new ListView((ListShowParameter) parameter, meta == null ? new JSONObject() : meta, parent);
        } else if (meta != null) {
            view = new FormView(parameter, meta, parent);
        } else {
            return null;
        }
        view.start();
        return view;
    }

    protected FormView(FormShowParameter parameter, JSONObject meta, FormView parent) {
        this.parameter = parameter;
        this.meta = meta;
        this.parent = parent;
        if (parameter.getAppId() == null) {
            parameter.setAppId(meta.getString("app"));
        }
        if (parent != null && parameter.getParentFormId() == null) {
            parameter.setParentFormId(parent.parameter.getFormId());
        }
        MainEntityType type = Metadata.type(parameter.getFormId());
        model = type == null ? null : new FormModel(this, type);
        if (type != null) {
            for (EntityType entity : type.getAllEntities().values()) {
                for (DynamicProperty p : entity.getProperties()) {
                    boolean ref = "basedata".equals(p.getKind()) || "mulbasedata".equals(p.getKind());
                    addControl(p.getName(), "mulbasedata".equals(p.getKind()) ? new MulBasedataEdit() : ref ? new BasedataEdit() : new Control(), null);
                }
            }
        }
        JSONArray list = meta.getJSONArray("controls");
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject c = list.getJSONObject(i);
            addControl(c.getString("key"), createControl(c), c.getString("operation"));
        }
        JSONArray names = meta.getJSONArray(pluginKey());
        for (int i = 0; names != null && i < names.size(); i++) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(names.getString(i))
                        .getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The metadata key that lists this kind of form's plug-ins. */
    protected String pluginKey() {
        return "plugins";
    }

    /** A control of the kind that a "controls" entry of the metadata names. */
    protected Control createControl(JSONObject c) {
        switch (String.valueOf(c.getString("type"))) {
            case "toolbar":
                Toolbar toolbar = new Toolbar();
                JSONArray items = c.getJSONArray("items");
                for (int i = 0; items != null && i < items.size(); i++) {
                    toolbar.addItem(items.getJSONObject(i).getString("key"), items.getJSONObject(i).getString("operation"));
                }
                return toolbar;
            case "entrygrid":
                return new EntryGrid();
            case "subentrygrid":
                return new SubEntryGrid();
            case "treeentrygrid":
                return new TreeEntryGrid();
            case "textedit":
                return new TextEdit();
            default:
                return new Control();
        }
    }

    private void addControl(String key, Control control, String operationKey) {
        control.init(key, this, operationKey);
        controls.put(key.toLowerCase(), control);
    }

    protected void start() {
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            model.load(pk);
        } else {
            model.createNewData();
            plugins.forEach(p -> p.afterCreateNewData(e));
        }
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    public JSONObject meta() {
        return meta;
    }

    public FormView getParent() {
        return parent;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key.toLowerCase());
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    @Override
    public void showTipNotification(String msg) {
        tips.add(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        errors.add(msg);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        FormView child = open(parameter, this);
        if (child != null) {
            children.add(child);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            ((AbstractFormPlugin) callBack.getPlugin())
                    .closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String kind = operationKind(operateKey);
        if (!permitted(operation(operateKey).getString("permission"))) {
            errors.add("没有执行该操作的权限：" + operateKey);
            OperationResult refused = new OperationResult();
            refused.setSuccess(false);
            return refused;
        }
        FormOperate operate = new FormOperate(operateKey, parameter.getFormId(), option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedData());
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = runOperation(operateKey, kind);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    private String operationKind(String operateKey) {
        JSONArray ops = meta.getJSONArray("operations");
        for (int i = 0; ops != null && i < ops.size(); i++) {
            if (operateKey.equals(ops.getJSONObject(i).getString("key"))) {
                return ops.getJSONObject(i).getString("kind");
            }
        }
        throw new IllegalArgumentException("No operation " + operateKey + " on " + parameter.getFormId());
    }

    /** The rows an operation works on: none on a bill. */
    protected ListSelectedRowCollection selectedData() {
        return new ListSelectedRowCollection();
    }

    /** Runs what the operation's kind does on its own. */
    protected OperationResult runOperation(String operateKey, String kind) {
        OperationResult result = new OperationResult();
        DynamicObject bill = model == null ? null : model.getDataEntity();
        switch (kind) {
            case "save":
                Store.save(bill);
                break;
            case "submit":
            case "audit":
                bill.set("billstatus", "submit".equals(kind) ? "B" : "C");
                Store.save(bill);
                break;
            case "donothing":
                break;
            case "new":
                return newData(result);
            case "copy":
                copy();
                break;
            case "importentry":
                importRows();
                break;
            case "newentry":
            case "deleteentry":
                entryOperation(operation(operateKey).getString("entry"), kind);
                break;
            default:
                throw new IllegalArgumentException("Unsupported operation kind " + kind);
        }
        return result;
    }

    /** A user's click: beforeClick, the control's operation if it names one, then click. */
    public void click(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        if (control.getOperationKey() != null) {
            invokeOperation(control.getOperationKey());
        }
        EventObject e = new EventObject(control);
        for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
            l.click(e);
        }
    }

    /** A user's F7 on a basedata field: the list of the referenced entity, or null when a listener cancelled it. */
    public ListView openF7(String field, int row) {
        ListView view = f7List(field, row, true);
        if (view != null) {
            view.pickInto(field, row);
            children.add(view);
        }
        return view;
    }

    /** Fires beforeF7Select (a click or typed input) and opens the list of the field's entity that it allows. */
    private ListView f7List(String field, int row, boolean click) {
        BasedataEdit control = getControl(field);
        MainEntityType type = Metadata.type(parameter.getFormId());
        DynamicProperty p = type.getAllEntities().get(Metadata.holderOf(type, field)).getProperty(field);
        ListShowParameter list = ShowFormHelper.createShowListForm(p.getBaseEntityId(),
                click && "mulbasedata".equals(p.getKind()));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, list, p, row);
        control.setF7Click(click);
        for (BeforeF7SelectListener l : new ArrayList<>(control.getBeforeF7SelectListeners())) {
            l.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        list.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        return (ListView) open(list, this);
    }

    /** Messages and confirms the form showed the user; the confirm waiting for an answer. */
    public final List<String> messages = new ArrayList<>();
    /** Fields disabled or enabled per entry row ("key#row"), as setEnable left them. */
    private final Map<String, Boolean> rowEnables = new HashMap<>();
    /** The confirms the form asked, in order; an answer goes to the last one not yet answered. */
    public final List<String> confirms = new ArrayList<>();
    private final List<ConfirmCallBackListener> pendingConfirms = new ArrayList<>();

    @Override
    public void showMessage(String msg) {
        messages.add(msg);
    }

    @Override
    public void showMessage(String msg, String msgDetail, MessageTypes type) {
        messages.add(msgDetail == null ? msg : msg + "\n" + msgDetail);
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            rowEnables.put(key.toLowerCase() + "#" + rowIndex, enable);
        }
    }

    /** Whether a field of an entry row is enabled: as setEnable left it, else yes. */
    public boolean isEnabled(String key, int rowIndex) {
        return rowEnables.getOrDefault(key.toLowerCase() + "#" + rowIndex, true);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(msg);
        pendingConfirms.add(listener);
    }

    /** The user answers the last open confirm: its listener's plug-in hears it (all the form's plug-ins when it names
     *  none; nobody for the host's own confirms). */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirms.remove(pendingConfirms.size() - 1);
        if (listener == null) {
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        if (listener.getPlugin() == null) {
            plugins.forEach(p -> p.confirmCallBack(event));
        } else {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(event);
        }
    }

    /** A user's click on a toolbar item: beforeItemClick, the item's operation if it names one, then itemClick;
     *  a bill's main toolbar (tbmain) is heard by all its plug-ins. */
    public void clickItem(String toolbarKey, String itemKey) {
        Toolbar toolbar = getControl(toolbarKey);
        if (!toolbar.hasItem(itemKey)) {
            throw new IllegalArgumentException("No item " + itemKey + " on " + toolbarKey);
        }
        Set<ItemClickListener> listeners = new LinkedHashSet<>(toolbar.getItemClickListeners());
        if ("tbmain".equalsIgnoreCase(toolbarKey)) {
            listeners.addAll(plugins);
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
        listeners.forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        if (toolbar.getItemOperation(itemKey) != null) {
            invokeOperation(toolbar.getItemOperation(itemKey));
        }
        ItemClickEvent e = new ItemClickEvent(toolbar, itemKey);
        listeners.forEach(l -> l.itemClick(e));
    }

    /** A user selects rows of an entry grid; the first becomes the entry's current row. */
    public void selectRows(String entryKey, int... rows) {
        EntryGrid grid = getControl(entryKey);
        grid.setSelectRows(rows);
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entryKey, rows[0]);
        }
    }

    private JSONObject operation(String operateKey) {
        JSONArray ops = meta.getJSONArray("operations");
        for (int i = 0; i < ops.size(); i++) {
            if (operateKey.equals(ops.getJSONObject(i).getString("key"))) {
                return ops.getJSONObject(i);
            }
        }
        return null;
    }

    /** Whether the user holds the operation's permission item (if it names one) in the bill's org. */
    private boolean permitted(String permItemId) {
        if (permItemId == null) {
            return true;
        }
        DynamicObject bill = model.getDataEntity();
        long orgId = bill.getDataEntityType().getProperty("org") != null ? bill.getLong("org")
                : RequestContext.get().getOrgId();
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "bos_org", orgId,
                parameter.getAppId(), parameter.getFormId(), permItemId) == 1;
    }

    /** newentry adds a row to the entry; deleteentry removes the rows selected in its grid. */
    private void entryOperation(String entryKey, String kind) {
        if ("newentry".equals(kind)) {
            model.createNewEntryRow(entryKey);
            return;
        }
        EntryGrid grid = getControl(entryKey);
        List<DynamicObject> rows = model.getEntryEntity(entryKey);
        int[] selected = grid.getSelectRows();
        java.util.Arrays.sort(selected);
        for (int i = selected.length - 1; i >= 0; i--) {
            rows.remove(selected[i]);
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        grid.setSelectRows();
        model.setEntryCurrentRowIndex(entryKey, rows.isEmpty() ? -1 : 0);
    }

    /** Success notices the form showed the user. */
    public final List<String> successes = new ArrayList<>();
    private String importEntryKey;
    private List<Map<String, Object>> importData;
    /** The log of the last entry import. */
    public ImportLogger importLogger;

    @Override
    public void showSuccessNotification(String msg) {
        successes.add(msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener) {
        showConfirm(msg, options, listener);
    }

    /**
     * An empty body, unlike the platform's updateView, which refreshes the whole form on the
     * client: here the model's values are only read back through getModel, so nothing is pushed
     * anywhere.
     */
    @Override
    public void updateView() {
    }

    /** A user's click on a hyperlink cell of an entry grid. */
    public void hyperLinkClick(String entryKey, String field, int row) {
        EntryGrid grid = getControl(entryKey);
        HyperLinkClickEvent event = new HyperLinkClickEvent(grid, field, row);
        for (HyperLinkClickListener l : grid.getHyperClickListeners()) {
            l.hyperLinkClick(event);
        }
    }

    /** A user's import of rows (field key to value) into an entry: runs the importentry operation. */
    public OperationResult importEntry(String entryKey, List<Map<String, Object>> rows) {
        importEntryKey = entryKey;
        importData = rows;
        return invokeOperation("importentry");
    }

    /** Numbers the rows (rowNum from 1), lets the plug-ins check and drop them, then adds the rest as new rows. */
    private void importRows() {
        List<ImportEntryData> rows = new ArrayList<>();
        for (int i = 0; i < importData.size(); i++) {
            JSONObject data = new JSONObject(new LinkedHashMap<>(importData.get(i)));
            data.put("rowNum", i + 1);
            rows.add(new ImportEntryData(data));
        }
        importLogger = new ImportLogger();
        Map<String, List<ImportEntryData>> source = new LinkedHashMap<>();
        source.put(importEntryKey, rows);
        Map<String, List<Object>> loggers = new HashMap<>();
        loggers.put(importEntryKey, new ArrayList<>(List.of(importLogger)));
        BeforeImportEntryEventArgs event = new BeforeImportEntryEventArgs(source, loggers);
        plugins.forEach(p -> p.beforeImportEntry(event));
        for (ImportEntryData data : rows) {
            DynamicObject row = model.getEntryEntity(importEntryKey).get(model.createNewEntryRow(importEntryKey));
            data.getData().forEach((key, value) -> {
                if (row.getDataEntityType().getProperty(key) != null) {
                    row.set(key, value);
                }
            });
        }
        importLogger.setTotal(importLogger.getTotal() + rows.size());
    }

    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key.toLowerCase(), enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key.toLowerCase(), visible);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key.toLowerCase(), true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key.toLowerCase(), true);
    }

    /** A user types a number into a basedata field: the F7 listeners hear it (not a click), then the match is set. */
    public void typeIn(String field, int row, String number) {
        ListView list = f7List(field, row, false);
        if (list == null) {
            return;
        }
        for (DynamicObject match : list.rows()) {
            if (number.equals(match.getString("number"))) {
                model.setValue(field, match.getPkValue(), row);
                return;
            }
        }
        tips.add("No " + list.getFormShowParameter().getFormId() + " numbered " + number);
    }

    /** The new operation: with unsaved changes the host asks to save first; else the form shows a new bill. */
    private OperationResult newData(OperationResult result) {
        if (model.getDataChanged()) {
            showConfirm("数据已修改，是否保存？", kd.bos.form.MessageBoxOptions.YesNo, null);
            result.setSuccess(false);
            return result;
        }
        EventObject e = new EventObject(this);
        model.createNewData();
        plugins.forEach(p -> p.afterCreateNewData(e));
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        return result;
    }

    /** The copy operation: a bill shows an unsaved copy of itself; a list opens its bill with a copy of the first selected row. */
    private void copy() {
        FormView target = this;
        DynamicObject source = model == null ? null : model.getDataEntity();
        if (this instanceof ListView) {
            source = Store.find(parameter.getFormId(), selectedData().get(0).getPrimaryKeyValue());
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(parameter.getFormId());
            showForm(bill);
            target = children.get(children.size() - 1);
        }
        DynamicObject copy = source.copy();
        clearIds(copy);
        if (copy.getDataEntityType().getProperty("billstatus") != null) {
            copy.set("billstatus", "A");
        }
        target.model.replace(copy);
        EventObject e = new EventObject(target);
        target.plugins.forEach(p -> p.beforeBindData(e));
        target.plugins.forEach(p -> p.afterBindData(e));
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", null);
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            if ("entry".equals(p.getKind())) {
                obj.getDynamicObjectCollection(p.getName()).forEach(FormView::clearIds);
            }
        }
    }

    /** The stand-in shows the model as it is, so there is nothing to refresh. */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }
}
