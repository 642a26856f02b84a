/*
 * Plain JUnit tests of StartLang's static mapping functions, run without Robolectric.
 */
package ai.ixberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartLangTest {

    @Test
    public void deviceLanguageMapsOnlyToBuiltLocales() {
        // Matching ignores case, but a tag with a region such as "de-AT" is not matched and falls
        // back to English, as null does.
        assertEquals("de", StartLang.fromDevice("DE"));
        assertEquals("en", StartLang.fromDevice("de-AT"));
        assertEquals("en", StartLang.fromDevice(null));
    }

    @Test
    public void languageIsReadFromAppEntryPagesOnly() {
        assertEquals("en", StartLang.langFromUrl("https://ixberen.ai/app"));
        // Only the path decides: the query and fragment are ignored even when they contain
        // "/fr/app", and no prefix means English.
        assertEquals("de", StartLang.langFromUrl("https://www.ixberen.ai/de/app/x?y=/fr/app#z"));
        assertEquals("zh", StartLang.langFromUrl("https://ixberen.ai/zh/app#a?b"));
        assertEquals("fr", StartLang.langFromUrl("https://ixberen.ai/fr/app?q"));
        // "application" is not "app", and pages that are not app entry pages or are on other hosts
        // yield null.
        assertNull(StartLang.langFromUrl("https://ixberen.ai/de/application"));
        assertNull(StartLang.langFromUrl("https://ixberen.ai/de/pricing"));
        assertNull(StartLang.langFromUrl("https://example.com/de/app"));
        assertNull(StartLang.langFromUrl(null));
    }

    @Test
    public void savedLanguageChangesOnlyOnASwitch() {
        // Only an entry page in another language changes the saved value; the same language or a
        // non-entry page keeps it, here null.
        assertEquals("fr", StartLang.nextSaved("de", "de", "https://ixberen.ai/fr/app"));
        assertEquals("de", StartLang.nextSaved("de", "de", "https://ixberen.ai/de/app"));
        assertNull(StartLang.nextSaved(null, "en", "https://ixberen.ai/blog"));
    }
}
