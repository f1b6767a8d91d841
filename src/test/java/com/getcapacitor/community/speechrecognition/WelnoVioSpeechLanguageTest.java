/*
 * Tests the language helpers. code maps tags to codes, folding aliases, regions and scripts, and
 * returns null for unsupported languages. find picks a tag from a list, treating underscores as
 * hyphens and case as equal, preferring an exact match and keeping Chinese script variants apart;
 * it returns null for a null list, a null wanted tag or no supported match.
 */
package com.getcapacitor.community.speechrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WelnoVioSpeechLanguageTest {
    @Test
    public void codeFoldsAliasesAndRefusesOthers() {
        assertEquals("tl", WelnoVioSpeechLanguage.code("fil"));
        assertEquals("no", WelnoVioSpeechLanguage.code("nb_NO"));
        assertEquals("zh", WelnoVioSpeechLanguage.code("cmn-Hans-CN"));
        assertEquals("id", WelnoVioSpeechLanguage.code("id-ID"));
        assertNull(WelnoVioSpeechLanguage.code("fi"));
    }

    @Test
    public void findPrefersExactTagsAndKeepsScripts() {
        List<String> tags = Arrays.asList(null, "pt_PT", "pt_BR", "zh_TW", "zh-Hans");
        assertEquals("pt-BR", WelnoVioSpeechLanguage.find(tags, "PT-br"));
        assertEquals("pt-PT", WelnoVioSpeechLanguage.find(tags, "pt"));
        assertEquals("zh-Hans", WelnoVioSpeechLanguage.find(tags, "zh-CN"));
        // Traditional script with a Hong Kong region still picks zh_TW over zh-Hans.
        assertEquals("zh-TW", WelnoVioSpeechLanguage.find(tags, "zh-Hant-HK"));
        assertNull(WelnoVioSpeechLanguage.find(Arrays.asList("zh-CN"), "zh-TW"));
        assertNull(WelnoVioSpeechLanguage.find(null, "pt"));
        assertNull(WelnoVioSpeechLanguage.find(tags, null));
        assertNull(WelnoVioSpeechLanguage.find(Arrays.asList("fi-FI"), "fi"));
    }
}
