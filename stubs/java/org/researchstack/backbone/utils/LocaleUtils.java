// Stand-in for ResearchStack (not served): reads a string in the app's current locale (Locale.getDefault()).
package org.researchstack.backbone.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.annotation.StringRes;

import java.util.Locale;

public class LocaleUtils {
    public static String getLocalizedString(Context context, @StringRes int id, Object... args) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.getDefault());
        Resources resources = context.createConfigurationContext(configuration).getResources();
        return args.length == 0 ? resources.getString(id) : resources.getString(id, args);
    }
}
