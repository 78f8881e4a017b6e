/*
 * Form helpers: open a new bill of a form in a new main tab, and split a semicolon-separated
 * string of bill numbers.
 */
package kd.mmc.pom.common.mro.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * MRO 工具类
 */
public class MROToolUtils {

    /**
     * 在新页签中打开表单的新单据
     */
    public static void openForm(String formId, IFormView view) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        // No pk is set, so the bill opens blank as a new record.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
    }

    /**
     * 将以分号分隔的单据编号拆成列表，空值得到空列表
     */
    public static List<String> getBillnoList(String billnos) {
        List<String> list = new ArrayList<>();
        if (billnos == null) {
            return list;
        }
        // For example, "A01; ;B02;" gives [A01, B02]; each part is trimmed, blanks are dropped and
        // duplicates are kept.
        for (String billno : billnos.split(";")) {
            if (!billno.trim().isEmpty()) {
                list.add(billno.trim());
            }
        }
        return list;
    }
}
