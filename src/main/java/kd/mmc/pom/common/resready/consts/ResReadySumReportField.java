package kd.mmc.pom.common.resready.consts;

/**
 * Columns of the readiness summary lists that take the value of the group's first detail row: each is named
 * {@code <detail column>sum}.
 */
public class ResReadySumReportField {
    private static final String[] CUSTOM_FIELDS = {"checkebillsum", "projecttasksum", "mrocardsum", "progroupsum",
            "mulbasedatafieldsum", "materialcontrolgroupsum", "execonditionsum", "majorflagsum", "equipprojectnumbersum"};

    public static String[] getCustomField() {
        // Returns a copy, so callers cannot change the shared array.
        return CUSTOM_FIELDS.clone();
    }
}
