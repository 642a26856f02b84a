/*
 * Maps languages to start pages and back. resolve picks the run's language from a saved choice or
 * the device, and startUrl turns it into the /app entry page. langFromUrl and nextSaved read the
 * language back from the final page to decide what to store. English is never in LOCALES, but
 * isKnown accepts it and every fallback returns it.
 */
package ai.ixberen.app;

import java.util.Locale;

/**
 * Which localized app page to open first, and which language to remember.
 *
 * <p>The built languages are a closed set; everything else opens /app in
 * English.
 */
final class StartLang {

    static final String BASE = "https://ixberen.ai";

    /** The built app locales. An unknown tag falls back to English. */
    static final String[] LOCALES = { "de", "fr", "es", "bg", "zh" };

    private StartLang() {}

    /** Device language -> a built app locale, else English. */
    static String fromDevice(String deviceLang) {
        if (deviceLang == null) return "en";
        // Lowercased with Locale.ROOT so "DE" matches "de". A regional tag like "de-AT" is not
        // stripped, so it gives "en".
        final String l = deviceLang.toLowerCase(Locale.ROOT);
        for (String s : LOCALES) if (s.equals(l)) return s;
        return "en";
    }

    /** What to open, given the saved choice and the device. An unknown saved
     *  choice falls back to the device language. */
    static String resolve(String saved, String deviceLang) {
        if (saved != null && isKnown(saved)) return saved;
        return fromDevice(deviceLang);
    }

    static boolean isKnown(String lang) {
        if ("en".equals(lang)) return true;
        for (String s : LOCALES) if (s.equals(lang)) return true;
        return false;
    }

    /** Where to start: /app for English, the localized /app otherwise. */
    static String startUrl(String lang) {
        // For example, "fr" gives BASE plus /fr/app, while "en" or an unknown "pt" gives BASE plus
        // /app.
        if ("en".equals(lang) || !isKnown(lang)) return BASE + "/app";
        return BASE + "/" + lang + "/app";
    }

    /**
     * The language a page URL names, read from the {@code /app} entry segment
     * (root or localized). Any other page returns null.
     */
    static String langFromUrl(String url) {
        if (url == null) return null;
        String u = url;
        if (u.startsWith(BASE)) {
            u = u.substring(BASE.length());
        } else if (u.startsWith(BASE.replace("https://", "https://www."))) {
            u = u.substring(BASE.replace("https://", "https://www.").length());
        } else {
            return null;
        }
        final int q = indexOfAny(u, '?', '#');
        // Query and fragment are cut at whichever comes first. For example, /de/app/x?y#z leaves
        // /de/app/x, which gives "de".
        if (q >= 0) u = u.substring(0, q);
        if (u.equals("/app") || u.startsWith("/app/")) return "en";
        for (String s : LOCALES) {
            final String root = "/" + s + "/app";
            // Requiring either an exact match or a following slash keeps /de/application from
            // counting as "de".
            if (u.equals(root) || u.startsWith(root + "/")) return s;
        }
        return null;
    }

    /**
     * The saved language after a stop. Update only from a URL language that
     * differs from the one this run started with; otherwise keep what was on
     * disk before this run.
     */
    static String nextSaved(String saved, String startedWith, String webUrl) {
        final String current = langFromUrl(webUrl);
        // For example, started "de" and page "fr" gives "fr". Page "de" or a non-app page returns
        // saved unchanged, which may be null.
        return (current != null && !current.equals(startedWith)) ? current : saved;
    }

    private static int indexOfAny(String s, char a, char b) {
        final int i = s.indexOf(a);
        final int j = s.indexOf(b);
        if (i < 0) return j;
        if (j < 0) return i;
        // Returns the earlier index, or -1 when neither character occurs; for example, "a#b?c"
        // gives 1.
        return Math.min(i, j);
    }
}
