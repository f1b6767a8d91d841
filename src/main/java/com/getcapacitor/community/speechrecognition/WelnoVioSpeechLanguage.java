/*
 * Matches a requested speech language tag against the supported base languages and a list of
 * available tags. code reduces a tag to its base language, script adds a Chinese script inferred
 * from the region, and find tries an exact tag first, then the first tag with the same base
 * language and a compatible script.
 */
package com.getcapacitor.community.speechrecognition;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class WelnoVioSpeechLanguage {
    private static final List<String> CODES = Arrays.asList(
        "en", "pl", "es", "de", "fr", "it", "pt", "ru", "zh", "ar", "th", "vi",
        "tl", "hi", "uk", "tr", "id", "el", "sv", "nl", "no", "cs", "ro", "ms", "ja", "ko"
    );

    /**
     * Returns the base language of a tag such as "pt_BR" or "zh-Hant", folding fil, nb, cmn and the
     * legacy in onto tl, no, zh and id; anything outside CODES yields null. Throws on null input.
     */
    public static String code(String requested) {
        Locale locale = Locale.forLanguageTag(requested.replace('_', '-'));
        String code = locale.getLanguage();
        if (code.equals("fil")) code = "tl";
        if (code.equals("nb")) code = "no";
        if (code.equals("cmn")) code = "zh";
        if (code.equals("in")) code = "id";
        return CODES.contains(code) ? code : null;
    }

    /**
     * An explicit script subtag wins; otherwise Chinese gets Hant or Hans from its region, so
     * "zh_TW" gives "Hant", and an empty result means unknown.
     */
    private static String script(String tag) {
        Locale locale = Locale.forLanguageTag(tag.replace('_', '-'));
        if (!locale.getScript().isEmpty()) return locale.getScript();
        if ("zh".equals(code(tag))) {
            if (Arrays.asList("TW", "HK", "MO").contains(locale.getCountry())) return "Hant";
            if (Arrays.asList("CN", "SG").contains(locale.getCountry())) return "Hans";
        }
        return "";
    }

    public static String find(List<String> tags, String requested) {
        if (tags == null || requested == null || code(requested) == null) return null;
        for (String tag : tags) {
            // Matching ignores case and treats _ and - alike, so a request for "en_us" finds
            // "en-US".
            if (tag != null && tag.replace('_', '-').equalsIgnoreCase(requested.replace('_', '-'))) {
                return tag.replace('_', '-');
            }
        }
        String target = code(requested);
        String wanted = script(requested);
        for (String tag : tags) {
            if (tag == null || !target.equals(code(tag))) continue;
            String actual = script(tag);
            // An unknown script on either side counts as a match, and tags are tried in list
            // order: "zh-HK" (Hant) against ["zh-CN", "zh-TW"] skips zh-CN (Hans) and returns
            // "zh-TW".
            if (wanted.isEmpty() || actual.isEmpty() || wanted.equals(actual)) return tag.replace('_', '-');
        }
        return null;
    }
}
