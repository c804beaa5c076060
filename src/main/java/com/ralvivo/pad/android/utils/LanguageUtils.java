/*
 * Maps saved language codes to Locales and applies them to Android resources. getLocale resolves a
 * code through a two-entry table, then the device's default locale, then a fixed fallback.
 * applyLanguage rewrites the given context's resource configuration in place and records the code
 * in AppSettings. wrapContext returns a new configuration context on Android N and later.
 */
package com.ralvivo.pad.android.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * 应用语言工具类
 */
public class LanguageUtils {

    // 预定义支持的Locale
    private static HashMap<String, Locale> localeMap = new HashMap<String, Locale>(3) {{
        put("en_US", Locale.ENGLISH);
        // Keys match the codes AppSettings.getLanguage returns.
        put("mn_MN", new Locale("mn", "MN"));
    }};

    /**
     * 应用指定语言到上下文
     */
    public static Context wrapContext(Context context, String languageCode) {
        // Below Android N the context comes back unchanged, so only applyLanguage changes the
        // locale on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return createLocaleContext(context, languageCode);
        }
        return context;
    }

    /**
     * 应用指定语言
     */
    public static void applyLanguage(Context context, String languageCode) {
        Resources configResources = context.getResources();
        Configuration config = configResources.getConfiguration();
        Locale targetLocale = getLocale(languageCode);

        // 设置Locale
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(targetLocale);
        } else {
            config.locale = targetLocale;
        }

        Logger.logError("AppLanguageUtils", "language:" + targetLocale.getLanguage() + " ==> country:" + targetLocale.getCountry());

        // 保存设置
        AppSettings.getInstance().setLanguage(languageCode);
        // The code saved just above is the raw argument, not the resolved locale. An unsupported
        // code is kept as given and resolved again by each later getLocale call.
        AppSettings.getInstance().setLanguageChange(true);

        configResources.updateConfiguration(config, configResources.getDisplayMetrics());
    }

    /**
     * 获取Locale
     */
    public static Locale getLocale(String languageCode) {
        // 直接检查languageCode是否在我们的映射中
        if (isSupportedLanguage(languageCode)) {
            return localeMap.get(languageCode);
        }

        // 检查系统语言是否在我们的支持列表中
        Locale systemLocale = Locale.getDefault();
        for (String code : localeMap.keySet()) {
            Locale supportedLocale = localeMap.get(code);
            // Only the language is compared, so a device locale such as en_GB is returned as is,
            // country included, rather than the mapped English locale.
            if (TextUtils.equals(supportedLocale.getLanguage(), systemLocale.getLanguage())) {
                return systemLocale;
            }
        }

        // 默认使用繁体中文
        return Locale.TRADITIONAL_CHINESE;
    }

    /**
     * 检查语言是否受支持
     */
    private static boolean isSupportedLanguage(String code) {
        return localeMap.containsKey(code);
    }

    /**
     * 创建Locale上下文(Android N+)
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static Context createLocaleContext(Context context, String languageCode) {
        Resources configResources = context.getResources();
        Locale specificLocale = getLocale(languageCode);
        Configuration targetConfig = configResources.getConfiguration();
        targetConfig.setLocale(specificLocale);

        LocaleList localeList = new LocaleList(specificLocale);
        targetConfig.setLocales(localeList);
        return context.createConfigurationContext(targetConfig);
    }
}
