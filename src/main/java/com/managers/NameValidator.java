package com.managers;

import java.util.Locale;

/**
 * Checks a display name for words that may not be used. validate returns null when the name is
 * fine, otherwise the offending word, which the caller puts into R.string.name_invalid.
 */
public class NameValidator {

    private static NameValidator instance = new NameValidator();

    private static final String[] BLOCKED_WORDS = {"admin", "administrator", "moderator", "support", "staff", "official"};

    public static NameValidator getInstance() {
        return instance;
    }

    public String validate(String name) {
        if (name == null) {
            return null;
        }
        String[] words = name.trim().toLowerCase(Locale.US).split("[\\s-]+");
        for (String word : words) {
            for (String blocked : BLOCKED_WORDS) {
                if (word.equals(blocked)) {
                    return word;
                }
            }
        }
        return null;
    }
}
