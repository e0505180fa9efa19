/*
 * Chooses the app's display locale: Russian when the device's first configured language is ru, uk,
 * be or kk, and English otherwise. localizedContext reads the current language with
 * currentLanguage and tests it with isAllowedLanguage. It then returns a configuration context
 * that carries only the chosen locale.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;
import java.util.Set;

public abstract class LocaleUtil {
    public static final Set allowedLanguages;
    public static final Locale russian;
    public static final Locale english;

    static {
        Set app = VpnHelper.setOf(new String[]{"ru", "uk", "be", "kk"});
        allowedLanguages = app;
        Locale russianLocale = Locale.forLanguageTag("ru");
        russian = russianLocale;
        Locale englishLocale = Locale.ENGLISH;
        english = englishLocale;
    }

    /**
     * Trims the value, lower-cases it in the root locale and cuts it at '-' and then '_'. For
     * example " RU-ru " becomes "ru-ru" and then "ru", which is allowed. A null input gives false.
     */
    public static boolean isAllowedLanguage(String lang) {
        String normalized = null;
        if (lang != null) {
            String trimmed = StringUtils.trim(lang).toString();
            if (trimmed != null) {
                Locale locale = Locale.ROOT;
                String lowercased = trimmed.toLowerCase(locale);
                // Strip any region part such as "ru-RU" or "ru_RU"
                String step1 = StringUtils.substringBefore(StringUtils.substringBefore(lowercased, '-'), '_');
                normalized = step1;
            }
        }
        return (normalized != null) && allowedLanguages.contains(normalized);
    }

    /**
     * Takes the language of the first locale in the resource configuration; an empty locale list
     * gives null.
     */
    public static String currentLanguage(Context context) {
        Context ctx = context;
        Configuration config = ctx.getResources().getConfiguration();
        LocaleList locales = config.getLocales();
        if (locales.isEmpty()) {
            locales = null;
        }
        if (locales != null) {
            Locale first = locales.get(0);
            if (first != null) {
                return first.getLanguage();
            }
        }
        return null;
    }

    public static Context localizedContext(Context baseContext) {
        Configuration config = baseContext.getResources().getConfiguration();
        // Works on a copy, so the base context's own configuration stays unchanged.
        Configuration adjusted = new Configuration(config);
        // The new list holds exactly one locale, so the resources offer no fallback to the
        // device's other locales.
        LocaleList listValue = new LocaleList(new Locale[]{isAllowedLanguage(currentLanguage(baseContext)) ? russian : english});
        adjusted.setLocales(listValue);
        Context localized = baseContext.createConfigurationContext(adjusted);
        return localized;
    }
}
