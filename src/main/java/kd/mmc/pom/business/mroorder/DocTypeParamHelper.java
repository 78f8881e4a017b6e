/*
 * Checks an ATA code against the format stored for a document type and returns it in canonical
 * form. validFileCode takes any customer or device left null from the project, then asks findParam
 * for the best-matching mpdm_doctypeparam record. It reduces the code to its letters and digits
 * and checks that these are digit pairs and, when segments is set, exactly that many pairs. It
 * then joins the pairs with the record's separator. findParam scores each record that is open to
 * or matches the given customer and device, and keeps the highest score.
 */
package kd.mmc.pom.business.mroorder;

import java.util.StringJoiner;

import kd.bd.mpdm.common.wordcard.consts.FileCodeEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 文件类型参数：按文件类型（可限定客户、设备）存储的 ATA 编码格式（段数 segments、分隔符 separator）
 */
public class DocTypeParamHelper {

    /**
     * 校验 ATA 编码：取文件类型最具体的参数（客户、设备为空表示不限），编码须为 segments 段两位数字；
     * 通过时返回以分隔符连接的规范编码。无文件类型或无参数时原样（去空格）通过。
     */
    public static FileCodeEntity validFileCode(String fileCode, DynamicObject project, DynamicObject materielMtc,
        DynamicObject docType, DynamicObject customer, String entityNumber) {
        // fileCode must not be null, since trim would throw.
        String code = fileCode.trim();
        if (project != null) {
            // Values passed in take precedence; the project fills only the missing ones.
            customer = customer == null ? project.getDynamicObject("customer") : customer;
            materielMtc = materielMtc == null ? project.getDynamicObject("devices") : materielMtc;
        }
        DynamicObject param = docType == null ? null : findParam(docType, customer, materielMtc);
        if (param == null) {
            return new FileCodeEntity(true, null, code);
        }
        int segments = param.getInt("segments");
        // For example, "05.21-30" becomes "052130"; letters survive here, so "5A" fails the
        // all-digits test below.
        String digits = code.replaceAll("[^0-9A-Za-z]", "");
        // For example, with segments 3 exactly six digits pass; with segments 0 or less any
        // non-empty even number of digits passes.
        if (digits.isEmpty() || !digits.matches("\\d+") || digits.length() % 2 != 0
            || (segments > 0 && digits.length() != segments * 2)) {
            return new FileCodeEntity(false, String.format(ResManager.loadKDString("ATA编码%1$s不符合文件类型%2$s的格式。",
                "DocTypeParamHelper_0", "mmc-pom-business"), code, docType.getString("name")), null);
        }
        // "-" is used only when the separator is null; an empty separator joins the pairs with
        // nothing between them.
        String separator = param.getString("separator") == null ? "-" : param.getString("separator");
        StringJoiner normal = new StringJoiner(separator);
        // For example, "052130" with "-" becomes "05-21-30".
        for (int i = 0; i < digits.length(); i += 2) {
            normal.add(digits.substring(i, i + 2));
        }
        return new FileCodeEntity(true, null, normal.toString());
    }

    private static DynamicObject findParam(DynamicObject docType, DynamicObject customer, DynamicObject device) {
        // 0 stands for "none" here, matching a stored 0 that means the record is open to any
        // customer or device.
        long customerId = customer == null ? 0L : (Long) customer.getPkValue();
        long deviceId = device == null ? 0L : (Long) device.getPkValue();
        DynamicObject best = null;
        int bestScore = -1;
        for (DynamicObject param : BusinessDataServiceHelper.load("mpdm_doctypeparam", "doctype,customer,device,segments,separator",
            new QFilter("doctype", "=", docType.getPkValue()).toArray())) {
            long c = param.getLong("customer");
            long d = param.getLong("device");
            if ((c != 0L && c != customerId) || (d != 0L && d != deviceId)) {
                continue;
            }
            // A customer match scores 2 and outranks a device match at 1; both together score 3
            // and an open record scores 0. On a tie, the strict > keeps the record loaded first.
            int score = (c != 0L ? 2 : 0) + (d != 0L ? 1 : 0);
            if (score > bestScore) {
                best = param;
                bestScore = score;
            }
        }
        // Returns null when no record fits.
        return best;
    }
}
