/*
 * Converts coordination bills into daily plan bills by filling fields on each target bill after
 * the standard field mapping has run. For every target bill, afterFieldMapping reads the first
 * source row and checks the bill's isairproject flag (commercial order). It picks the daily task,
 * the task source type and, for commercial bills, a related order number from lookups keyed by the
 * source bill type and project. It then turns the source type name into a case number with
 * checkBillType and builds the task name from further lookups on the coordination bill.
 * checkSurfaceName, splicing and cutTogether turn codes and flags into semicolon-joined text, and
 * checkTooLong replaces any description over 255 characters with a message.
 */
package kd.mmc.pom.formplugin.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 协调单转日计划:按照计划类型+规则创建
 */
public class DailyPlanCoorBOTPlugin extends AbstractConvertPlugIn {
    /**
     * Runs after the standard field mapping, so target values are already mapped and the code
     * below only overwrites them. It relies on the first oprentryentity row already existing. Each
     * target bill is handled on its own, with its own database queries.
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        // 目标单据主实体 模型
        String targetEntityNumber = this.getTgtMainType().getName();
        // 获取目标单据数据包
        ExtendedDataEntity[] billDataentitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        // 遍历
        for (ExtendedDataEntity billDataEntity : billDataentitys) {
            // 获取目标单据数据包中的源单
            @SuppressWarnings("unchecked")
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // 取第一行, 这里我只有一张源单, 所以取第一行
            DynamicObject srcRow = srcRows.get(0);
            //源表的单据类型
            Object srcBillType = e.getFldProperties().get("billtype").getValue(srcRow);
            //源表的项目
            Object srcProjectNo = e.getFldProperties().get("projectno").getValue(srcRow);
            //单据Id
            Object srcBillId = e.getFldProperties().get("id").getValue(srcRow);
            //单据是否商业订单
            QFilter isAirFil = new QFilter("id", "=",srcBillId);
            // isairproject is read from the stored coordination bill by id, not from the mapped
            // row, and get(0) expects the id to find a row. It is later tested with
            // Boolean.parseBoolean on its string form, so only the text true, ignoring case,
            // selects the commercial branch.
            DynamicObjectCollection findAir = QueryServiceHelper.query("pom_coordination", "isairproject", new QFilter[] {isAirFil});
            Object srcIsAir = findAir.get(0).get("isairproject");
            //算出单据类型所分配的工序
            QFilter qFilter = new QFilter("crossindustrycoordtype", "=", srcBillType);
            //判断是否为商业订单,商业订单和非商业订单算法不一样
            String fno = "";
            // Both branches and the task-name switch below write into this one target data entity.
            DynamicObject dataEntity = billDataEntity.getDataEntity();
            if (Boolean.parseBoolean(srcIsAir.toString())){
                // Commercial branch: tasks come from prodailytasks on every cross-industry
                // coordination type row whose type equals the source bill type. The other branch
                // reads campadailytasks instead.
                DynamicObjectCollection dailyTask = QueryServiceHelper.query("fmm_croindustrycotype", "prodailytasks", new QFilter[]{qFilter});
                List<Object> taskList = new ArrayList<>(16);
                for (int i = 0; i <dailyTask.size(); i++) {
                    // The id is unboxed and compared with zero, so rows without a task are
                    // skipped. For example, rows 0, 12, 0 leave taskList as [12].
                    Long task = (Long) dailyTask.get(i).get("prodailytasks");
                    //生成一个工序list
                    if (task != 0) {
                        taskList.add(task);
                    }
                }
                // Matches orders whose daily task type is any collected task and whose tree entry
                // project equals the source project number. The and call joins both conditions
                // into taskFil2.
                QFilter taskFil = new QFilter("dailyexptype", "in", taskList);
                QFilter taskFil2 = taskFil.and(new QFilter ("treeentryentity.project", "=", srcProjectNo));
                //往后跨工单,先查询生产任务维护单的单号,再带回工单的源单编码
                DynamicObjectCollection findNo = QueryServiceHelper.query("pom_mroorder", "billno", new QFilter[]{taskFil2});
                DynamicObjectCollection tgtOrderno = dataEntity.getDynamicObjectCollection("oprentryentity");
                // With no matching order, the first operation row gets a localized
                // no-related-order text. fno holds the same text, so it also appears in the task
                // name whenever the job number is empty. Otherwise the first order number found is
                // used for both.
                if (findNo.size() == 0) {
                    tgtOrderno.get(0).set("orderno", ResManager.loadKDString("无相关工单", "DailyPlanCoorBOTPlugin_10", "mmc-pom-formplugin"));
                    fno = ResManager.loadKDString("无相关工单", "DailyPlanCoorBOTPlugin_10", "mmc-pom-formplugin");
                }else {
                    fno = findNo.get(0).get("billno").toString();
                    tgtOrderno.get(0).set("orderno", fno);
                }
                // Only the first collected task id fills dailyexptype_id. When no nonzero task
                // exists, the mapped value is left as it is.
                if (taskList.size() != 0){
                    tgtOrderno.get(0).set("dailyexptype_id", Long.parseLong(taskList.get(0).toString()));
                }
                // B marks commercial sources and C, below, non-commercial ones. fno stays empty in
                // the non-commercial branch, so no order number enters the task name there.
                dataEntity.set("tasksrctype", "B");
            } else {
                DynamicObjectCollection dailyTask = QueryServiceHelper.query("fmm_croindustrycotype", "campadailytasks", new QFilter[]{qFilter});
                List<Object> taskList = new ArrayList<>(16);
                for (int i = 0; i <dailyTask.size(); i++) {
                    Long task = (Long) dailyTask.get(i).get("campadailytasks");
                    //生成一个工序list
                    if (task != 0) {
                        taskList.add(task);
                    }
                }
                // The non-commercial branch sets no order number on the operation row.
                DynamicObjectCollection tgtOrderno = dataEntity.getDynamicObjectCollection("oprentryentity");
                if (taskList.size() != 0){
                    tgtOrderno.get(0).set("dailyexptype_id", Long.parseLong(taskList.get(0).toString()));
                }
                dataEntity.set("tasksrctype", "C");
            }
            //分类带出任务名称
            // 获取字段值信息
            String typeName = srcRow.get("f4").toString();
            // 设置目标单据单据头的值
            int t = checkBillType(typeName);
            // Every case except 0 joins the registration number from materielmtc.number, the job
            // number from jobnum.headbillno or a fallback, and parts specific to the case.
            switch (t) {
                //其他单据类型直接以类型名称作为任务名称
                case 0:
                    dataEntity.set("taskname", typeName);
                    break;
                //任务描述=注册号+工单号+物料编码+物料名称+表面处理类型
                case 1:
                    //任务描述拼接
                    QFilter filFac = new QFilter("id", "=",srcBillId);
                    DynamicObject facTask = QueryServiceHelper.queryOne("pom_coordination",
                            "materielmtc.number,jobnum.headbillno", new QFilter[]{filFac});
                    String regFac = "";
                    String jobFac = "";
                    if (facTask.get("materielmtc.number") != null) {
                        regFac = facTask.getString("materielmtc.number");
                    }
                    if (facTask.get("jobnum.headbillno") != null) {
                        jobFac = facTask.getString("jobnum.headbillno");
                    }
                    //获取物料名称
                    DynamicObjectCollection matId = QueryServiceHelper.query("pom_coordination", "materialno", new QFilter[]{filFac});
                    String matNum = "";
                    String matName = "";
                    //判断引用物料不为空,否则数值为0
                    if (!matId.get(0).get("materialno").toString().equals("0") ) {
                        Object srcMatId = matId.get(0).get("materialno");
                        QFilter filMaterial = new QFilter("id","=", srcMatId);
                        DynamicObjectCollection material = QueryServiceHelper.query("bd_material", "number,name", new QFilter[]{filMaterial});
                        matNum = material.get(0).getString("number");
                        matName = material.get(0).getString("name");
                    }
                    //循环获取表体的表面处理类型
                    String cut = "";
                    // There is one result row per entry row. Each row's comma-separated codes
                    // become names joined by semicolons, and the rows are chained with a hyphen.
                    // For example, rows A and B,C give Cadmium Plating 镉电镀-Passivation
                    // 钝化;Anodizing 阳极氧化. A row with an empty result adds nothing later, but if the
                    // first row is empty the next row starts the text.
                    DynamicObjectCollection entry = QueryServiceHelper.query("pom_coordination", "entryentity.surfacetype", new QFilter[]{filFac});
                    for (int i = 0; i < entry.size(); i++) {
                        String checkSurface = entry.get(i).getString("entryentity.surfacetype");
                        if (checkSurface != null) {
                            String sur = checkSurfaceName(checkSurface);
                            if (cut.isEmpty()) {
                                cut = sur;
                            } else if (!sur.isEmpty()) {
                                cut = cut + "-" + sur;
                            }
                        }
                    }
                    String descripFac = "";
                    //判断工单号是否为空,为空时根据商业或非商业取得相应的关联单据编号
                    List<String> textList = new ArrayList<>(16);
                    // An empty job number falls back to fno only for commercial sources. For the
                    // others billFac stays empty and cutTogether drops it, giving R1;M rather than
                    // R1;;M.
                    if (jobFac.equals("")) {
                        String billFac = "";
                        if (Boolean.parseBoolean(srcIsAir.toString())) {
                            billFac = fno;
                        }
                        textList.add(regFac);
                        textList.add(billFac);
                        textList.add(matNum);
                        textList.add(matName);
                        textList.add(cut);
                        descripFac = cutTogether(textList);
                    }else {
                        textList.add(regFac);
                        textList.add(jobFac);
                        textList.add(matNum);
                        textList.add(matName);
                        textList.add(cut);
                        descripFac = cutTogether(textList);
                    }
                    //判断长度不超过255,否则提示error
                    String s = checkTooLong(descripFac);
                    dataEntity.set("taskname", s);
                    break;
                //热处理任务单描述=注册号+工单号+热处理物料名称+最终状态要求
                case 2:
                    QFilter filHea = new QFilter("id", "=", srcBillId);
                    DynamicObject heaTask = QueryServiceHelper.queryOne("pom_coordination",
                            "materielmtc.number,jobnum.headbillno", new QFilter[]{filHea});
                    String regHea = "";
                    String jobHea = "";
                    if (heaTask.get("materielmtc.number") != null) {
                        regHea = heaTask.getString("materielmtc.number");
                    }
                    if (heaTask.get("jobnum.headbillno") != null) {
                        jobHea = heaTask.getString("jobnum.headbillno");
                    }
                    //获取热处理物料、状态要求信息
                    String heaName = "";
                    DynamicObjectCollection heaId = QueryServiceHelper.query("pom_coordination", "heatmaterialno,requirefinalstatus", new QFilter[]{filHea});
                    // A null final-status requirement is left out by cutTogether, so it is added
                    // to the list as read.
                    String srcFinSta = heaId.get(0).getString("requirefinalstatus");
                    // This is the same zero test as for the material above, here on
                    // heatmaterialno, and only the heat-treatment material's name is used.
                    if (!heaId.get(0).get("heatmaterialno").toString().equals("0") ) {
                        Object srcHeaId = heaId.get(0).get("heatmaterialno");
                        QFilter filHeatMat = new QFilter("id","=",srcHeaId);
                        DynamicObjectCollection heatMat = QueryServiceHelper.query("bd_material", "name", new QFilter[]{filHeatMat});
                        heaName = heatMat.get(0).getString("name");

                    }
                    String descripHea = "";
                    //判断工单号是否为空,为空时根据商业或非商业取得相应的关联单据编号
                    List<String> textHea = new ArrayList<>(16);
                    if (jobHea.equals("")) {
                        String billHea = "";
                        if (Boolean.parseBoolean(srcIsAir.toString())){
                            billHea = fno;
                        }
                        textHea.add(regHea);
                        textHea.add(billHea);
                        textHea.add(heaName);
                        textHea.add(srcFinSta);
                        descripHea = cutTogether(textHea);
                    } else {
                        textHea.add(regHea);
                        textHea.add(jobHea);
                        textHea.add(heaName);
                        textHea.add(srcFinSta);
                        descripHea = cutTogether(textHea);
                    }
                    //判断长度不超过255,否则提示error
                    String ss = checkTooLong(descripHea);
                    dataEntity.set("taskname", ss);
                    break;
                //专机在制生产任务描述=注册号+工单号+工序描述
                case 3:
                    QFilter filInn = new QFilter("id", "=",srcBillId);
                    DynamicObject innTask = QueryServiceHelper.queryOne("pom_coordination",
                            "materielmtc.number,jobnum.headbillno,workreqdesc", new QFilter[]{filInn});
                    String regInn = "";
                    String jobInn = "";
                    if (innTask.get("materielmtc.number") != null) {
                        regInn = innTask.getString("materielmtc.number");
                    }
                    if (innTask.get("jobnum.headbillno") != null) {
                        jobInn = innTask.getString("jobnum.headbillno");
                    }
                    //暂时没有专机/在制信息,直接取的协调单工序描述
                    String worInn = innTask.getString("workreqdesc");
                    //判断工单号是否为空,为空时根据商业或非商业取得相应的关联单据编号
                    String descripInn = "";
                    List<String> textInn = new ArrayList<>(16);
                    if (jobInn.equals("")) {
                        String billInn = "";
                        if (Boolean.parseBoolean(srcIsAir.toString())) {
                            billInn = fno;
                        }
                        textInn.add(regInn);
                        textInn.add(billInn);
                        textInn.add(worInn);
                        descripInn = cutTogether(textInn);
                    } else {
                        textInn.add(regInn);
                        textInn.add(jobInn);
                        textInn.add(worInn);
                        descripInn = cutTogether(textInn);
                    }
                    //判断长度不超过255,否则提示error
                    String s1 = checkTooLong(descripInn);
                    dataEntity.set("taskname", s1);
                    break;
                //机加生产任务单描述=注册号+工单号
                case 4:
                    QFilter filMac = new QFilter("id", "=", srcBillId);
                    DynamicObject macTask = QueryServiceHelper.queryOne("pom_coordination",
                            "materielmtc.number,jobnum.headbillno", new QFilter[]{filMac});
                    String reg = "";
                    String job = "";
                    if (macTask.get("materielmtc.number") != null) {
                        reg = macTask.getString("materielmtc.number");
                    }
                    if (macTask.get("jobnum.headbillno") != null) {
                        job = macTask.getString("jobnum.headbillno");
                    }
                    //机加零件号待开发
                    String description = "";
                    //判断工单号是否为空,为空时根据商业或非商业取得相应的关联单据编号
                    List<String> textMac = new ArrayList<>(16);
                    // There are only two parts here. For example, registration R1 and job J9 give
                    // R1;J9, and a non-commercial source with no job number gives just R1.
                    if (job.equals("")) {
                        String bill = "";
                        if (Boolean.parseBoolean(srcIsAir.toString())) {
                            bill = fno;
                        }
                        textMac.add(reg);
                        textMac.add(bill);
                        description = cutTogether(textMac);

                    } else {
                        textMac.add(reg);
                        textMac.add(job);
                        description = cutTogether(textMac);
                    }
                    //判断长度不超过255,否则提示error
                    String ss1 = checkTooLong(description);
                    dataEntity.set("taskname", ss1);
                    break;
                //喷漆生产任务单描述,专用描述为齐套时=注册号+工单号+待喷零件（底或面/待喷零组件号）
                case 5:
                    QFilter filSpr = new QFilter("id", "=", srcBillId);
                    DynamicObject sprTask = QueryServiceHelper.queryOne("pom_coordination",
                            "materielmtc.number,jobnum.headbillno,spraypartdown,spraypartface,issparymaterail", new QFilter[]{filSpr});
                    String regSpr = "";
                    String jobSpr = "";
                    if (sprTask.get("materielmtc.number") != null) {
                        regSpr = sprTask.getString("materielmtc.number");
                    }
                    if (sprTask.get("jobnum.headbillno") != null) {
                        jobSpr = sprTask.getString("jobnum.headbillno");
                    }
                    // These flags are unboxed inside splicing, and their order fixes the order of
                    // the paint labels in the text.
                    Boolean b1 = sprTask.getBoolean("spraypartdown");
                    Boolean b2 = sprTask.getBoolean("spraypartface");
                    Boolean b3 = sprTask.getBoolean("issparymaterail");
                    String booSpr = splicing(b1, b2, b3);
                    String descripSpr = "";
                    //判断工单号是否为空,为空时根据商业或非商业取得相应的关联单据编号
                    List<String> textSpr = new ArrayList<>(16);
                    if (jobSpr.equals("")) {
                        String billSpr = "";
                        if (Boolean.parseBoolean(srcIsAir.toString())) {
                            billSpr = fno;
                        }
                        textSpr.add(regSpr);
                        textSpr.add(billSpr);
                        textSpr.add(booSpr);
                        descripSpr = cutTogether(textSpr);

                    } else {
                        textSpr.add(regSpr);
                        textSpr.add(jobSpr);
                        textSpr.add(booSpr);
                        descripSpr = cutTogether(textSpr);
                    }
                    //判断长度不超过255,否则提示error
                    String ss2 = checkTooLong(descripSpr);
                    dataEntity.set("taskname", ss2);
                    break;
                default: break;
            }


        }

    }

    /**
     * 字段过长,转换为error
     * @param s 字段值
     * @return 未超长时返回原值,否则返回超长提示
     */
    private String checkTooLong(String s) {
        // Length is counted in the string's char units, so each Chinese character counts as one. A
        // 256-char description returns the message instead of being shortened.
        char[] tooLong = s.toCharArray();
        if (tooLong.length > 255) {
            return ResManager.loadKDString("字段超过最大长度", "DailyPlanCoorBOTPlugin_1", "mmc-pom-formplugin");
        }
        return s;
    }

    /**
     * 最开始判断单据类型,并分配对应字段
     * @param s 协调单类型
     * @return 类型序号,未识别时为0
     */
    private int checkBillType(String s) {
        // An exact, case-sensitive match on one of the five known type names gives 1 to 5. Any
        // other name, including an empty one, gives 0, which the caller treats as using the name
        // as the task name.
        int type;
        // 判断协调单类型
        switch (s){
            case "pom_coordination_FAC_S" :
                type = 1;
                break;
            case "pom_coordination_HEA_S" :
                type = 2;
                break;
            case "pom_coordination_INWORK_S" :
                type = 3;
                break;
            case "pom_coordination_MAC_S" :
                type = 4;
                break;
            case "pom_coordination_SPR_S" :
                type = 5;
                break;
            default:
                type = 0;
        }
        return type;
    }

    /**
     * 表面处理类型编码转换为名称并拼接
     * @param s 表面处理类型编码,以逗号分隔
     * @return 拼接后的表面处理名称
     */
    private String checkSurfaceName(String s) {
        String c = "";
        List<String> textList = new ArrayList<>(16);
        String surfaceName = "";
        // Each character is read as one code: commas are ignored, A to G map to fixed names, and
        // any other character, a space included, adds unknown. For example, A, C gives cadmium
        // plating, unknown and anodizing.
        char[] chars = s.toCharArray();
        for (char ch:chars
        ) {
            switch (ch){
                case ',' :
                    break;
                case 'A' :
                    c = ResManager.loadKDString("Cadmium Plating 镉电镀", "DailyPlanCoorBOTPlugin_11",
                            "mmc-pom-formplugin");
                    textList.add(c);
                    break;
                case 'B' :
                    c = ResManager.loadKDString("Passivation 钝化", "DailyPlanCoorBOTPlugin_12",
                            "mmc-pom-formplugin");
                    textList.add(c);
                    break;
                case 'C' :
                    c = ResManager.loadKDString("Anodizing 阳极氧化", "DailyPlanCoorBOTPlugin_13",
                            "mmc-pom-formplugin");
                    textList.add(c);
                    break;
                case 'D' :
                    c = ResManager.loadKDString("Stylus Cadmium Plating 刷镀镉", "DailyPlanCoorBOTPlugin_14",
                            "mmc-pom-formplugin");
                    textList.add(c);
                    break;
                case 'E' :
                    c = "Bonderite M-CR 600 Aero";
                    textList.add(c);
                    break;
                case 'F' :
                    c = "Bonderite M-CR 1200S Aero";
                    textList.add(c);
                    break;
                case 'G' :
                    c = "Bonderite M-CR 1500 Aero";
                    textList.add(c);
                    break;
                default:
                    c = "unknown";
                    textList.add(c);
            }
        }
        //以分号拼接
       surfaceName = cutTogether(textList);
        return surfaceName;
    }

    /**
     * 根据喷漆选项拼接描述
     * @param b1 底漆
     * @param b2 面漆
     * @param b3 是否喷零件号
     * @return 拼接后的描述
     */
    private String splicing(Boolean b1, Boolean b2, Boolean b3) {
        // Labels are added in primer, topcoat, part-number order. For example, true, false, true
        // gives 底漆;是否喷零件号. With all three false the result is an empty string.
        List<String> textList = new ArrayList<>(16);
        String sp = "";
        String s1 = "";
        String s2 = "";
        String s3 = "";
        //依次判断是否为true
        if (b1) {
            s1 = ResManager.loadKDString("底漆", "DailyPlanCoorBOTPlugin_15",
                    "mmc-pom-formplugin");
            textList.add(s1);
        }
        if (b2) {
            s2 = ResManager.loadKDString("面漆", "DailyPlanCoorBOTPlugin_16",
                    "mmc-pom-formplugin");
            textList.add(s2);
        }
        if (b3) {
            s3 = ResManager.loadKDString("是否喷零件号", "DailyPlanCoorBOTPlugin_8",
                    "mmc-pom-formplugin");
            textList.add(s3);
        }
        sp = cutTogether(textList);
        return sp;
    }

    /**
     * 判断为空的text,进行拼接
     * @param text 待拼接字段字符串集合
     * @return 以分号拼接的非空字段
     */
    private String cutTogether(List<String> text) {
        // A null or empty list returns the empty string without building a joiner.
        String fillTxt = "";
        //文本拼接
        if (text != null && text.size() != 0) {
            // A semicolon separates the parts of every description built in this class. For
            // example, R1, an empty string, null and M give R1;M.
            StringJoiner stringJoiner = new StringJoiner(";");
            for (int i = 0; i < text.size(); i++) {
                // Null and empty elements are left out.
                if (text.get(i) != null && !text.get(i).equals("")) {
                    stringJoiner.add(text.get(i));
                }
            }
            fillTxt = stringJoiner.toString();
        }
        return fillTxt;
    }
}
