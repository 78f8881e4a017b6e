// Stand-in for the host platform's text helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class StringUtils {
    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** The items' texts between separators; a null item as empty text, a null array as null. */
    public static String join(Object[] array, String separator) {
        return array == null ? null
                : Arrays.stream(array).map(o -> o == null ? "" : o.toString()).collect(Collectors.joining(separator));
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Replaces each char of searchChars by the char at the same place in replaceChars, dropping those beyond it. */
    public static String replaceChars(String str, String searchChars, String replaceChars) {
        return org.apache.commons.lang3.StringUtils.replaceChars(str, searchChars, replaceChars);
    }
}
