/*
 * Holds per-language string tables for four preset language codes, with "en" as the default;
 * getString looks a key up in the table of the current language.
 */
package com.dranevex.boardat.phone;

import java.util.HashMap;
import java.util.Map;

public class LocaleStrings {
    private Map<String, Map<String, String>> translations = new HashMap<String, Map<String, String>>();
    private String language = "en";

    public LocaleStrings() {
        translations.put("en", new HashMap<String, String>());
        translations.put("ja", new HashMap<String, String>());
        translations.put("zh-Hans", new HashMap<String, String>());
        translations.put("zh-Hant", new HashMap<String, String>());
    }

    public void setLanguage(String lang) {
        this.language = lang;
    }

    public void putString(String language, String key, String str) {
        // `language` must be one of the four preset codes; otherwise get returns null and put is
        // called on null.
        translations.get(language).put(key, str);
    }

    public String getString(String key) {
        return translations.get(this.language).get(key);
    }
}
