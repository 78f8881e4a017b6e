/*
 * Form plugin for an electrical control bill whose breaker entry rows each carry a sub-entry of
 * tags. beforeItemClick checks the toolbar action before it runs: a row must be selected, the user
 * must hold permission and required fields must be filled. It cancels the event on failure, so
 * itemClick then only switches breaker states and tag counts. Picking a project rebuilds the
 * breaker rows from breaker master data that matches the work cards of the project's orders. The
 * removetag operation passes through beforeDoOperation (permission, then a confirm when another
 * user's tags are selected) and confirmCallBack, and ends in afterDoOperation. The page cache key
 * "ischeck" is shared by afterBindData, propertyChanged and the project loader.
 */
package kd.mmc.pom.formplugin.mroorder;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @description: 维修电气控制编辑界面
 */
public class MROEelecControlEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Created once per plugin instance; it and its filter list are handed to validateOrgPermission
     * on every permission check.
     */
    private ListShowParameter listShowParameter = new ListShowParameter();

    /**
     * Field initializers run in declaration order, so listShowParameter above is already built
     * when its filter list is taken here.
     */
    private List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();

    /**
     * Registers this plugin for clicks and item clicks on both toolbars and the tag grid, so
     * beforeItemClick and itemClick receive their keys. It also adds the F7 hook on mulorderno, so
     * beforeF7Select can limit order choices to the header project.
     */
    @Override
    public void registerListener(EventObject e) {
        Toolbar tb = this.getView().getControl("cbtoolbar");
        tb.addClickListener(this);
        tb.addItemClickListener(this);
        Toolbar tagtb = this.getView().getControl("tagtoolbar");
        tagtb.addClickListener(this);
        tagtb.addItemClickListener(this);
        EntryGrid tagentryGrid = this.getControl("subentryentity");
        tagentryGrid.addClickListener(this);
        super.registerListener(e);
        MulBasedataEdit mulorderno = this.getView().getControl("mulorderno");
        mulorderno.addBeforeF7SelectListener(this);
    }

    /**
     * Runs before itemClick, and cancelling the event stops itemClick for that key. An empty
     * selection cancels all five keys. turnoffcb and removetag get only that check here, and
     * tb_del additionally refuses rows that are ON. When the permission check fails for turnoncb
     * or addtag, the event is left uncancelled; itemClick repeats the same check and skips the
     * action.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        //断路工具操作按钮集合
        if (
                (
                        "turnoncb".equals(evt.getItemKey()) ||
                                "addtag".equals(evt.getItemKey()) ||
                                "tb_del".equals(evt.getItemKey()) ||
                                "turnoffcb".equals(evt.getItemKey()) ||
                                "removetag".equals(evt.getItemKey())
                )

        ) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            //获取其中断路器信息分录所有行数
            int rowcount = entryGrid.getEntryData().getEndIndex();
            //获取断路器信息分录选中的行
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择断路器信息分录行。", "MROEelecControlEdit_24", "mmc-pom-formplugin"));
                evt.setCancel(true);
                return;
            }

            if ("turnoncb".equals(evt.getItemKey())) {
                //打开断路器权限
                boolean hasperm = validateOrgPermission(listShowParameter, filters, "pom_mroeleccontrol", "2GL0O1KJW0UF");
                if (hasperm) {
                    beforeTurnONClick(evt, selectRows);
                }
            }

            if ("addtag".equals(evt.getItemKey())) {
                boolean hasperm = validateOrgPermission(listShowParameter, filters, "pom_mroeleccontrol", "2GL0TDXK1L4A");
                if (hasperm) {
                    beforeAddTag(evt, rowcount, selectRows);
                }
            }

            if ("tb_del".equals(evt.getItemKey())) {
                //删除断路器权限
                boolean hasperm = validateOrgPermission(listShowParameter, filters, "pom_mroeleccontrol", "2GL0GX2TEDGZ");
                if (hasperm) {
                    // Any single selected row in "ON" shows the tip and cancels, so tb_del goes
                    // ahead only when no selected row is ON.
                    for (int i : selectRows) {
                        String status = (String) this.getModel().getValue("cbtoolstatus", i);
                        if ("ON".equals(status)) {
                            this.getView().showTipNotification(ResManager.loadKDString("断路工具状态存在打开状态，不允许删除。", "MROEelecControlEdit_23", "mmc-pom-formplugin"));
                            evt.setCancel(true);
                            return;
                        }
                    }
                } else {
                    evt.setCancel(true);
                }

            }
        }
    }

    /**
     * Counts the selected rows that have never had a tag (tagcountden below 1). turnOnClick
     * creates a tag automatically only for the first selected row. Example: rows 2 and 5 both at 0
     * give a count of 2, so the event is cancelled. Row 2 at 0 and row 5 at 3 pass, with
     * autoAddTag set. Row 2 at 3 and row 5 at 0 also pass, but autoAddTag stays false and no
     * add-tag permission is checked.
     */
    private void beforeTurnONClick(BeforeItemClickEvent evt, int[] selectRows) {
        if (selectRows.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("打开操作前请先选择断路器信息分录行。", "MROEelecControlEdit_1", "mmc-pom-formplugin"));
            evt.setCancel(true);
        } else {
            int tagNumIsMinCount = 0;
            boolean autoAddTag = false;
            for (int i = 0; i < selectRows.length; i++) {
                int tagnum = (int) this.getModel().getValue("tagcountden", selectRows[i]);
                if (tagnum < 1) {
                    tagNumIsMinCount++;
                }
                if (i == 0 && tagnum < 1) {
                    autoAddTag = true;
                }
                // checkMustInput may cancel the event; returning at the first failing row keeps
                // only that row's message on screen.
                this.checkMustInput(evt, selectRows[i]);
                if (evt.isCancel()) return;

            }
            if (tagNumIsMinCount > 1) {
                //只有选择的断路工具中没有增加过标识行，超过1个就提示不可同时打开
                this.getView().showErrorNotification(ResManager.loadKDString("不能同时打开多个没有增加过标识分录的断路器信息。", "MROEelecControlEdit_2", "mmc-pom-formplugin"));
                evt.setCancel(true);
            }
            // An automatic tag on the first row goes through turnOnAddTagEntry, so opening in that
            // case also needs the add-tag permission.
            if (autoAddTag) {
                //如果自动产生标识，需校验新增标识权限
                boolean hasperm = validateOrgPermission(listShowParameter, filters, "pom_mroeleccontrol", "2GL0TDXK1L4A");
                if (!hasperm) {
                    this.getView().showErrorNotification(ResManager.loadKDString("打开同时会新增标识信息，但是没有新增标识信息的权限，请联系管理员。", "MROEelecControlEdit_3", "mmc-pom-formplugin"));
                    evt.setCancel(true);
                }
            }


        }

    }

    /**
     * A tag may be added for exactly one selected row, which must have panel, location and name
     * filled and must not be "OFF". More than one selected row cancels and leaves cbStatus null,
     * so the status check below is skipped. A row count of zero or less cancels but does not
     * return, so later tips can still appear.
     */
    private void beforeAddTag(BeforeItemClickEvent evt, int rowcount, int[] selectRows) {
        if (rowcount <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先增加断路器信息再增加标识信息。", "MROEelecControlEdit_4", "mmc-pom-formplugin"));
            evt.setCancel(true);
        }
        //增加标识前校验必填项
        //选中断路工具状态为闭合时，不允许增加标识
        String cbStatus = null;
        String cbName = null;
        if (selectRows.length == 1) {
            this.checkMustInput(evt, selectRows[0]);
            if (evt.isCancel()) return;
            cbStatus = (String) this.getModel().getValue("cbtoolstatus", selectRows[0]);
            cbName = (String) this.getModel().getValue("cbname", selectRows[0]);
        } else if (selectRows.length == 0) {
            cbStatus = (String) this.getModel().getValue("cbtoolstatus", 0);
            cbName = (String) this.getModel().getValue("cbname", 0);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一行断路器信息增加标识信息。", "MROEelecControlEdit_5", "mmc-pom-formplugin"));
            evt.setCancel(true);
        }

        // The message text calls "OFF" the closed state; a null or any other status passes this
        // check.
        if (cbStatus != null && "OFF".equals(cbStatus)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s的【断路器状态】当前状态为闭合，不允许增加标识信息。", "MROEelecControlEdit_6", "mmc-pom-formplugin"), cbName));
            evt.setCancel(true);
        }
    }

    /**
     * Only the first entry of the change set is read, and its row index is the row the new value
     * goes to. A project change rebuilds all breaker rows. An order change adds work cards to the
     * row. A change to panel, location or name marks the row as edited.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propname = e.getProperty().getName();//获取属性名
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        switch (propname) {
            case "project":// 根据项目获取工单信息
                DynamicObject project = (DynamicObject) changeData.getNewValue();
                getOrderInfoToEntry(project);
                break;
            case "mulorderno":
                DynamicObjectCollection mulordernos = (DynamicObjectCollection) changeData.getNewValue();
                getCardNo(mulordernos, rowIndex);
                break;

            case "cblocation": // 断路器位置
            case "cbpanel": // 所在面板
            case "cbname": // 断路器名称
                // The flag is written as "1" and read straight back, so srctype becomes "A" on
                // each such edit. getOrderInfoToEntry writes srctype "B" after setting these three
                // fields, so "B" is what its new rows keep.
                getPageCache().put("ischeck", "1");// 修改断路器校验位
                String ischeck = getPageCache().get("ischeck");
                if (StringUtils.equals("1", ischeck)) {
                    getModel().setValue("srctype", "A", rowIndex);
                }
                //标记断路器已修改
                getModel().setValue("ismodify", "1", rowIndex);
                break;


            default:
                break;
        }
    }

    //根据所选工单获取卡片信息，更新到当前行的卡片多选字段
    public void getCardNo(DynamicObjectCollection mulordernos, int index) {
        Set<Long> cardIds = new HashSet<Long>(16);
        for (DynamicObject mulorder : mulordernos) {
            DynamicObject fbasedataid = mulorder.getDynamicObject("fbasedataid");
            DynamicObject workcard = fbasedataid.getDynamicObject("workcard");
            if (null != workcard) {
                long cardid = (long) workcard.getPkValue();
                cardIds.add(cardid);
            }
        }
        //存在卡片时，构造卡片多选基础资料数据集并更新到当前行
        if (cardIds.size() > 0) {
            // A new, unsaved bill object supplies an entry row of the right type.
            // getMulBaseDataDyColl builds the card collection on that row without touching the
            // rows in the form's model.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("pom_mroeleccontrol");
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            // -- 获取卡片多选基础资料数据集
            DynamicObjectCollection cardMul = getMulBaseDataDyColl(entryentity.addNew(), cardIds, "mulworkcard", "mpdm_mrocardroute");
            getModel().setValue("mulworkcard", cardMul, index);    //  更新卡片多选基础资料数据集；
        }
    }

    // 根据项目获取工单信息
    public void getOrderInfoToEntry(DynamicObject project) {
        if (project != null) {
            long pkValue = (long) project.getPkValue();
            //获取工单信息
            DynamicObject[] pom_mroorder = getMroOrder(pkValue);
            Set<Long> orderSet = new HashSet<>(16);
            StringBuilder orderNumber = new StringBuilder();
            Set<Long> cardIds = new HashSet<>(16);
            if (null != pom_mroorder) {
                //每个工单只取第一个工单行
                for (DynamicObject mroorder : pom_mroorder) {
                    // Each order contributes its first tree-entry row id, not the order id, to
                    // orderSet; the mulorderno collection is built from these ids.
                    long id = mroorder.getLong("id");
                    String number = mroorder.getString("billno");
                    orderNumber.append(",").append(number);
                    DynamicObjectCollection treeentryentity = mroorder.getDynamicObjectCollection("treeentryentity");
                    //获取treeentry中的第一个工单行以及卡片信息
                    if (null != treeentryentity && treeentryentity.size() > 0) {
                        DynamicObject entry = treeentryentity.get(0);
                        if (null != entry) {
                            long entryid = (long) entry.getPkValue();
                            orderSet.add(entryid);
                            DynamicObject workcard = entry.getDynamicObject("workcard");
                            if (null != workcard) {
                                long cardId = (long) workcard.getPkValue();
                                cardIds.add(cardId);
                            }
                        }
                    }
                }
            }
            // The rows are removed even when no card or breaker is found later, so such a project
            // leaves the breaker entry empty.
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            entryentity.clear();
            this.getModel().deleteEntryData("entryentity");
            if (cardIds.size() > 0) {
                //查询符合卡片的断路器主数据:
                QFilter cardCBFilter = new QFilter("cardnumber", "in", cardIds);
                cardCBFilter.and(new QFilter("status", "=", "C"));
                cardCBFilter.and(new QFilter("enable", "=", "1"));
                // Maps "position-panel" to a row index. Example: two breaker lines at position P1,
                // panel A both give key "P1-A". The first creates row 0, and the second only
                // appends its breaker to row 0's mulmrocb. A null position or panel becomes the
                // text "null" in the key.
                Map<String, Integer> unique = new HashMap<>(16);
                //id、断路器名称、位置、所在面板
                DynamicObject[] cardCBs = BusinessDataServiceHelper.load(
                        "mpdm_cbreaker",
                        "id,cbentry.cbname,cbentry.cbposition,cbentry.panel",
                        cardCBFilter.toArray());
                if (null != cardCBs && cardCBs.length > 0) {
                    entryentity.clear();// 清除分录数据
                    // The next row index; the entry was cleared, so the row added by each
                    // "newentry" call is expected at exactly this index.
                    int i = 0;
                    // This temporary row only holds the multi-select collections that
                    // getMulBaseDataDyColl builds. It is cleared again before any real row is
                    // added. The order and card collections are then written into every new row;
                    // each breaker record builds its own on a fresh row, so it holds that breaker only.
                    DynamicObject dynamicObject = entryentity.addNew(); //构造临时分录行，用于生成多选基础资料数据集
                    //获取工单多选基础资料数据集：pom_mroorderno_f7
                    DynamicObjectCollection coll = getMulBaseDataDyColl(dynamicObject, orderSet, "mulorderno", "pom_mroorderno_f7");
                    //获取卡片多选基础资料数据集：mpdm_mrocardroute
                    DynamicObjectCollection cardMul = getMulBaseDataDyColl(dynamicObject, cardIds, "mulworkcard", "mpdm_mrocardroute");

                    entryentity.clear();// 清除临时分录行
                    for (DynamicObject cardCB : cardCBs) {
                        DynamicObjectCollection cbentry = cardCB.getDynamicObjectCollection("cbentry");
                        if (null != cbentry && cbentry.size() > 0) {
                            //获取断路器主数据id：mpdm_cbreaker
                            Set<Long> cbIds = new HashSet<>(8);
                            long cbId = (long) cardCB.getPkValue();
                            cbIds.add(cbId);
                            // Each master record gets one collection holding only its own id; it
                            // is shared by all lines of that record below.
                            DynamicObjectCollection mulmrocb = getMulBaseDataDyColl(new DynamicObject(dynamicObject.getDataEntityType()), cbIds, "mulmrocb", "mpdm_cbreaker");
                            for (DynamicObject cb : cbentry) {
                                String cbname = cb.getLocaleString("cbname").getLocaleValue();
                                String cbposition = cb.getString("cbposition");
                                String panel = cb.getString("panel");
                                String keyUnique = cbposition + "-" + panel;// 判断分录表不存在相同的面板和位置
                                if (!unique.containsKey(keyUnique)) {
                                    // Adds the row through the form's operation, and the values
                                    // are then written at index i.
                                    this.getView().invokeOperation("newentry"); // 新增行填写主数据信息
                                    // 给分录新增行赋值数据
                                    this.getModel().setValue("cbpanel", panel, i);
                                    this.getModel().setValue("cblocation", cbposition, i);
                                    this.getModel().setValue("cbname", cbname, i);
                                    // New rows start in "OFF", so they must be opened before tags
                                    // can be added to them.
                                    this.getModel().setValue("cbtoolstatus", "OFF", i);// 设置新增数据断路器工具状态
                                    this.getModel().setValue("mulorderno", coll, i);// 更新工单数据
                                    this.getModel().setValue("mulworkcard", cardMul, i);// 更新卡片数据
                                    this.getModel().setValue("srctype", "B", i); // 设置数据来源类型
                                    this.getView().setEnable(true, i, "cbpanel", "cblocation", "cbname", "cbtoolstatus", "mulorderno", "mulworkcard");// 设置新增行字段可编辑
                                    this.getModel().setValue("mulmrocb", mulmrocb, i);
                                    // 面板和位置为键，行索引为值
                                    unique.put(keyUnique, i);
                                    i++;
                                } else {
                                    // 此刻分录已存在相同面板和位置，在对应行追加断路器主数据
                                    int index = unique.get(keyUnique);
                                    // The row's existing breaker collection is read back, extended
                                    // with this record's id and written again, so one row can list
                                    // several breaker records.
                                    DynamicObjectCollection mulmrocbs = (DynamicObjectCollection) this.getModel().getValue("mulmrocb", index);
                                    mulmrocbs.addAll(mulmrocb);
                                    this.getModel().setValue("mulmrocb", mulmrocbs, index);
                                }
                            }
                        }
                    }
                    // Marks the breaker rows as loaded; afterBindData resets this flag to "0".
                    getPageCache().put("ischeck", "1");// 设置断路器校验位
                }
            }
        }
    }

    //获取项目下面的工单信息
    private DynamicObject[] getMroOrder(long pkValue) {
        QFilter orderQfilter = new QFilter("treeentryentity.project", "=", pkValue);
        orderQfilter.and(new QFilter("billstatus", "=", "C"));
        return BusinessDataServiceHelper.load("pom_mroorder", "id,billno,treeentryentity.workcard,treeentryentity.project", orderQfilter.toArray());
    }

    /**
     * 封装：在动态对象的多选基础资料字段中追加数据
     *
     * @param object            多选基础资料字段所在的动态对象
     * @param fieldValueIds     基础资料id集合
     * @param fieldName         多选基础资料字段名称
     * @param mulBasedataEntity 字段多选基础资料关联对象
     */
    public static DynamicObjectCollection getMulBaseDataDyColl(DynamicObject object, Set<Long> fieldValueIds, String fieldName, String mulBasedataEntity) {

        //获取 基础资料集合
        DynamicObjectCollection dyColl = object.getDynamicObjectCollection(fieldName);
        //获取多选基础资料集合的动态对象类型
        DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();

        for (long fieldValueId : fieldValueIds) {
            // 创建多选基础资料行
            DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);
            // 创建关联的基础资料对象
            DynamicObject basedataDy = BusinessDataServiceHelper.newDynamicObject(mulBasedataEntity);
            basedataDy.set("id", fieldValueId);//设置基础资料id
            mulBasedataDy.set("fbasedataid", basedataDy);//多选基础资料行关联基础资料对象

            dyColl.add(mulBasedataDy);
        }
        return dyColl;
    }

    /**
     * Reached only when beforeItemClick did not cancel the event. Only Toolbar sources are
     * handled, and each action rechecks its permission before it runs. The selection is read once
     * and passed on, so every action works on the same rows.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        Object source = evt.getSource();

        if (source instanceof Toolbar) {

            if ("turnoncb".equals(evt.getItemKey())) {
                //打开断路器权限
                boolean hasperm = validateOrgPermission(listShowParameter, filters, "pom_mroeleccontrol", "2GL0O1KJW0UF");
                if (hasperm) {
                    turnOnClick(evt, selectRows);
                }
            }

            if ("turnoffcb".equals(evt.getItemKey())) {
                //断路器闭合权限
                boolean hasperm = validateOrgPermission(listShowParameter, filters, "pom_mroeleccontrol", "2GL0PKOHT5GS");
                if (hasperm) {
                    turnOffClick(evt, selectRows);
                }
            }

            if ("addtag".equals(evt.getItemKey())) {
                //增加标识权限
                boolean hasperm = validateOrgPermission(listShowParameter, filters, "pom_mroeleccontrol", "2GL0TDXK1L4A");
                if (hasperm) {
                    addTagClik(selectRows, evt);
                }

            }
        }
    }

    /**
     * Called from afterDoOperation once removetag has run. Selected tags already marked removed
     * count as failures, and the rest are marked with the current user and time. Example: three
     * tags, one already removed; the user selects it and one other. The result reads success 1,
     * failed 1, and the active count written to tagcountmol becomes 1.
     */
    private void removeTagClik(int[] selectRows) {
        SubEntryGrid tagdelEntry = this.getView().getControl("subentryentity");
        int[] tagselectRows = tagdelEntry.getSelectRows();
        int failedcount = 0;
        for (int i : tagselectRows) {
            boolean isremove = (boolean) this.getModel().getValue("isremove", i);
            if (isremove) {
                failedcount++;
                continue;
            }

            this.getModel().setValue("isremove", "1", i);
            this.getModel().setValue("tagmodifier", UserServiceHelper.getCurrentUser("id"), i);
            this.getModel().setValue("tagmodifytime", TimeServiceHelper.now(), i);
        }
        // Active tags are counted across the whole sub-entry collection the model returns, not
        // only the selected rows; tagcountden is left as the total ever added.
        DynamicObjectCollection tagEntryCol = (DynamicObjectCollection) this.getModel().getValue("subentryentity");
        int tagCount = 0;
        for (DynamicObject subrow : tagEntryCol) {
            boolean isremove = subrow.getBoolean("isremove");
            if (!isremove) {
                tagCount++;
            }
        }
        // Only the first selected breaker row gets the new active count.
        if (selectRows != null && selectRows.length > 0) {
            int i = selectRows[0];//修改断路器分录选中的第一行的标识数量
            this.getModel().setValue("tagcountmol", tagCount, i);
        }
        if (failedcount > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("成功%1$s条，失败%2$s条，原因：标识已移除", "MROEelecControlEdit_13", "mmc-pom-formplugin"), tagselectRows.length - failedcount, failedcount));
        }
    }

    // 开启断路器
    private void turnOnClick(ItemClickEvent evt, int[] selectRows) {
        boolean hasON = false;
        StringBuilder onFailCbName = new StringBuilder();
        int succOnQty = selectRows.length;
        for (int i = 0; i < selectRows.length; i++) {
            // 打开断路器前校验断路器不为打开状态，若为打开状态则提示报错
            String cbStatus = (String) this.getModel().getValue("cbtoolstatus", selectRows[i]);
            String cbName = (String) this.getModel().getValue("cbname", selectRows[i]);
            if (cbStatus != null && "ON".equals(cbStatus)) {
                hasON = true;
                succOnQty--;
                onFailCbName.append(cbName).append(",");
            } else if (cbStatus != null && "OFF".equals(cbStatus) && "turnoncb".equals(evt.getItemKey())) {
                this.getModel().setValue("cbtoolstatus", "ON", selectRows[i]);
            }


            int tagnum = (int) this.getModel().getValue("tagcountden", selectRows[i]);
            // Only the first selected row can receive an automatic tag, which is why
            // beforeTurnONClick allows at most one untagged row.
            if ("turnoncb".equals(evt.getItemKey()) && tagnum < 1) {
                if (i == 0) {
                    // Making this breaker row current first lets the sub-entry row created in
                    // turnOnAddTagEntry belong to it.
                    this.getModel().setEntryCurrentRowIndex("entryentity", selectRows[i]);
                    turnOnAddTagEntry(this.getModel(), tagnum, selectRows[i]);
                }
            }
        }

        //只要成功或者失败，最少有1条，单据状态就要变更为N
        if (hasON || succOnQty > 0) {
            this.getModel().setValue("cbstatus", 'N');
        }

        String onFailCb = onFailCbName.toString();

        // The trailing comma appended after each name is cut off before the names go into the
        // message.
        if (hasON && StringUtils.isNotBlank(onFailCb)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("成功%1$s条，失败%2$s条，%3$s的【断路器状态】当前状态为打开，不允许打开工具。", "MROEelecControlEdit_8", "mmc-pom-formplugin"), succOnQty, (selectRows.length - succOnQty), onFailCb.substring(0, onFailCb.length() - 1)));
        }
    }

    // 闭合断路器
    private void turnOffClick(ItemClickEvent evt, int[] selectRows) {
        boolean hasOFF = false;
        StringBuilder offFailCbName = new StringBuilder();
        int succOffQty = selectRows.length;
        for (int i = 0; i < selectRows.length; i++) {
            //关闭断路器前,校验断路器不为close状态且点亮标识不为0，否则为关闭状态或者点亮标识不为0状态都会提示报错
            String cbStatus = (String) this.getModel().getValue("cbtoolstatus", selectRows[i]);
            String cbName = (String) this.getModel().getValue("cbname", selectRows[i]);
            int tagnumUP = (int) this.getModel().getValue("tagcountmol", selectRows[i]);
            if (cbStatus != null && ("OFF".equals(cbStatus) || ("ON".equals(cbStatus) && tagnumUP > 0))) {
                hasOFF = true;
                succOffQty--;
                offFailCbName.append(cbName).append(",");
            } else if (cbStatus != null && "ON".equals(cbStatus) && "turnoffcb".equals(evt.getItemKey())) {
                this.getModel().setValue("cbtoolstatus", "OFF", selectRows[i]);
            }
        }

        //只要有1个断路器状态ON,单据状态始终为N
        boolean isON = false;
        // Scans every breaker row, not just the selection; the header becomes 'F' only when no row
        // is left "ON".
        DynamicObjectCollection cbCols = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject cbCol : cbCols) {
            String cbtoolstate = cbCol.getString("cbtoolstatus");
            if (!StringUtils.isBlank(cbtoolstate) && "ON".equals(cbtoolstate)) {
                isON = true;
            }
        }

        if ("turnoffcb".equals(evt.getItemKey()) && !isON) {
            this.getModel().setValue("cbstatus", 'F');
        }

        String offFailCb = offFailCbName.toString();

        if (hasOFF && StringUtils.isNotBlank(offFailCb)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("成功%1$s条，失败%2$s条，%3$s的【断路器状态】当前状态为闭合或当前标识数量不为0，不允许闭合工具。", "MROEelecControlEdit_9", "mmc-pom-formplugin"), succOffQty, (selectRows.length - succOffQty), offFailCb.substring(0, offFailCb.length() - 1)));
        }
    }

    // 新增标识
    private void addTagClik(int[] selectRows, ItemClickEvent evt) {
        int tagnum = 0;
        int tagnumUP = 0;
        if (selectRows.length == 0 && "addtag".equals(evt.getItemKey())) {
            tagnum = (int) this.getModel().getValue("tagcountden", 0);
            tagnumUP = (int) this.getModel().getValue("tagcountmol", 0);
            toolBarAddTag(this.getModel(), tagnum, tagnumUP, 0);
        }
        if (selectRows.length > 0 && "addtag".equals(evt.getItemKey())) {
            tagnum = (int) this.getModel().getValue("tagcountden", selectRows[0]);
            tagnumUP = (int) this.getModel().getValue("tagcountmol", selectRows[0]);
            toolBarAddTag(this.getModel(), tagnum, tagnumUP, selectRows[0]);
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs each time data is bound, so a freshly shown bill starts with the flag at "0" until
        // propertyChanged or the project loader sets it.
        getPageCache().put("ischeck", "0");// 加载页面时重置校验位
    }


    //移除标识前校验所选标识分录数据是否是当前登录人的数据
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        RequestContext rc = RequestContext.get();
        Long currentUserID = rc.getCurrUserId();
        if (op.getOperateKey().equals("removetag")) {
            //移除标识权限
            boolean hasperm = validateOrgPermission(listShowParameter, filters, "pom_mroeleccontrol", "2GL0UTNJLQN7");
            if (hasperm) {
                SubEntryGrid tagdelEntry = this.getView().getControl("subentryentity");
                int[] tagselectRows = tagdelEntry.getSelectRows();
                boolean isOneUser = true;
                for (int i = 0; i < tagselectRows.length; i++) {
                    DynamicObject user = (DynamicObject) this.getModel().getValue("usernum", tagselectRows[i]);
                    Long userId = user.getLong("id");
                    // Long.equals compares values; == on two boxed Longs would compare references
                    // and could fail for equal ids.
                    if (userId.equals(currentUserID)) {
                        continue;
                    } else {
                        isOneUser = false;
                    }
                }
                if (!isOneUser) {
                    FormOperate source = (FormOperate) e.getSource();
                    RefObject<String> afterConfirm = new RefObject<>();
                    if (!source.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                        ConfirmCallBackListener listener = new ConfirmCallBackListener("checkisme", this);
                        this.getView().showConfirm(ResManager.loadKDString("是否要移除他人的Tag ?", "MROEelecControlEdit_14", "mmc-pom-formplugin"), MessageBoxOptions.YesNo, listener);
                        e.setCancel(true);
                    }
                }

            } else {
                e.setCancel(true);
            }
        }

    }

    /**
     * Only a Yes answer reruns removetag; No leaves the first run cancelled and nothing is
     * removed.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if ("checkisme".equals(messageBoxClosedEvent.getCallBackId())) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true"); // 标记已确认，再次执行时跳过确认
                getView().invokeOperation("removetag", operateOption);
            }
        }
    }

    /**
     * Raises both the active and the total tag counts on the row by one, so 2 of 3 becomes 3 of 4.
     * Panel, location and trade are written without a row index, so they land on the sub-entry row
     * the model treats as current; no new tag row is created here.
     */
    private void toolBarAddTag(IDataModel model, int tagnum, int tagnumUP, int selectRow) {
        String cbPanel = (String) model.getValue("cbpanel", selectRow);
        String cblocation = (String) model.getValue("cblocation", selectRow);
        String orderno = (String) model.getValue("orderno");
        DynamicObject workcard = (DynamicObject) model.getValue("workcard");
        DynamicObject maintrade = (DynamicObject) model.getValue("maintrade");

        //填充标识信息
        model.setValue("tagcountmol", (tagnumUP + 1), selectRow);
        model.setValue("tagcountden", (tagnum + 1), selectRow);

        if (!StringUtils.isBlank(cbPanel)) model.setValue("tagpanel", cbPanel);
        if (!StringUtils.isBlank(cblocation)) model.setValue("tagcblocation", cblocation);

        if (maintrade != null) model.setValue("profession", maintrade);


    }

    /**
     * Acts only when the row has never had a tag. It sets both counts to 1, creates a new tag row
     * under the current breaker row and copies the panel, location and trade into it. Blank panel
     * or location and a null trade are skipped.
     */
    private void turnOnAddTagEntry(IDataModel model, int tagnum, int selectRow) {
        String cbPanel = (String) model.getValue("cbpanel", selectRow);
        String cblocation = (String) model.getValue("cblocation", selectRow);
        String orderno = (String) model.getValue("orderno");
        DynamicObject workcard = (DynamicObject) model.getValue("workcard");
        DynamicObject maintrade = (DynamicObject) model.getValue("maintrade");
        if (tagnum < 1) {
            model.setValue("tagcountmol", 1, selectRow);
            model.setValue("tagcountden", 1, selectRow);
            int index = model.createNewEntryRow("subentryentity");

            if (!StringUtils.isBlank(cbPanel)) model.setValue("tagpanel", cbPanel, index);
            if (!StringUtils.isBlank(cblocation)) model.setValue("tagcblocation", cblocation, index);
            if (maintrade != null) model.setValue("profession", maintrade, index);

        }
    }

    /**
     * Uses the header org, the current user and the app id of the shown form. A
     * PermissionServiceHelper result of exactly 1 grants the permission, and any other value
     * returns false. No message is shown here, so each caller decides whether to cancel.
     */
    private boolean validateOrgPermission(ListShowParameter listShowParameter, List<QFilter> filters, String keyEntity, String permItemId) {

        //组织权限校验
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Object orgPkValue = org.getPkValue();
        RequestContext rc = RequestContext.get();
        // 取当前用户登录ID
        Long userId = rc.getCurrUserId();
        // 取appid
        String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
        // 验证权限
        long produceOrgId = Long.parseLong(orgPkValue.toString());
        int checkPermission = PermissionServiceHelper.checkPermission(userId, produceOrgId, appId, keyEntity, permItemId);
        if (checkPermission != 1) {
            return false;
        }
        return true;
    }


    /**
     * Appends the prompt and then each missing field name, each ending in "、". If any name was
     * added, the last "、" becomes "。", the tip is shown and the event is cancelled. Example:
     * missing panel and name gives "请输入面板信息、断路器名称。". With nothing missing there is no "、" and
     * nothing happens.
     */
    private void checkMustInput(BeforeItemClickEvent evt, int rowIndex) {
        StringBuilder errormsg = new StringBuilder();
        String panel = (String) this.getModel().getValue("cbpanel", rowIndex);
        errormsg.append(ResManager.loadKDString("请输入", "MROEelecControlEdit_19", "mmc-pom-formplugin"));
        if (panel == null || panel.isEmpty())
            errormsg.append(ResManager.loadKDString("面板信息、", "MROEelecControlEdit_20", "mmc-pom-formplugin"));
        String location = (String) this.getModel().getValue("cblocation", rowIndex);
        if (location == null || location.isEmpty())
            errormsg.append(ResManager.loadKDString("断路器位置、", "MROEelecControlEdit_21", "mmc-pom-formplugin"));
        String name = (String) this.getModel().getValue("cbname", rowIndex);
        if (name == null || name.isEmpty())
            errormsg.append(ResManager.loadKDString("断路器名称、", "MROEelecControlEdit_22", "mmc-pom-formplugin"));
        // The prompt itself contains no "、", so a position above 0 means at least one field name
        // was appended.
        if (errormsg.lastIndexOf("、") > 0) {
            errormsg.replace(errormsg.lastIndexOf("、"), errormsg.length(), "。");
            this.getView().showTipNotification(errormsg.toString());
            evt.setCancel(true);
        }
    }

    /**
     * Runs after each operation; for removetag it passes the breaker selection on, so
     * removeTagClik can update that row's active tag count.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        EntryGrid entryGrid = this.getView().getControl("entryentity");
        //获取断路器选中的行
        int[] selectRows = entryGrid.getSelectRows();
        if ("removetag".equals(e.getOperateKey())) {
            removeTagClik(selectRows);
        }
    }

    /**
     * For mulorderno with a header project, the F7 list is filtered to records whose project.id
     * matches that project. Without a project, and for any other field, the list keeps its default
     * filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
        //获取字段标识
        String key = basedataEdit.getKey();
        //获取列表显示参数
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if ("mulorderno".equals(key)) {
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            if (project != null) {
                long pkValue = (long) project.getPkValue();
                QFilter listFilter = new QFilter("project.id", "in", pkValue);
                showParameter.getListFilterParameter().setFilter(listFilter);
            }
        }

    }
}
