package top.obratro.pVPToggle;

import java.util.List;
import java.util.regex.Pattern;

/** Compares versions number by number (1.10 is newer than 1.9; a missing number counts as 0). */
public final class VersionComparator {
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private VersionComparator() {}

    /** Whether {@code latest} is newer than {@code current}. */
    public static boolean isNewer(String latest, String current) {
        return compare(latest, current) > 0;
    }

    /** Negative, zero or positive as {@code a} is older than, the same as or newer than {@code b}. */
    public static int compare(String a, String b) {
        List<Long> x = numbers(a);
        List<Long> y = numbers(b);
        for (int i = 0; i < Math.max(x.size(), y.size()); i++) {
            int c = Long.compare(i < x.size() ? x.get(i) : 0, i < y.size() ? y.get(i) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static List<Long> numbers(String version) {
        return NUMBER.matcher(version).results().map(m -> Long.parseLong(m.group())).toList();
    }
}
