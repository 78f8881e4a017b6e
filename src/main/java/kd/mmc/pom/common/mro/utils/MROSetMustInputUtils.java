/*
 * Marks each named control of a view as mandatory.
 */
package kd.mmc.pom.common.mro.utils;

import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

/**
 * 设置字段必录
 */
public class MROSetMustInputUtils {

    public static void setMustInputFields(IFormView view, Set<String> fields) {
        for (String field : fields) {
            Control control = view.getControl(field);
            // Names the view has no control for are skipped; a null set throws.
            if (control != null) {
                control.setMustInput(true);
            }
        }
    }
}
