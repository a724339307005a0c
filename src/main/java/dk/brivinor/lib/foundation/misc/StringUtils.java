package dk.brivinor.lib.foundation.misc;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class StringUtils {

    /**
     * Splits at every occurrence of ch, keeping empty parts: "a\n\nb" gives ["a", "", "b"].
     */
    @NotNull
    public static String[] splitByChar(@NotNull String s, char ch) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = s.indexOf(ch); i >= 0; i = s.indexOf(ch, start)) {
            parts.add(s.substring(start, i));
            start = i + 1;
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }
}
