/*
 * Helpers that prepare requests for pages. One picks the bootstrap-datepicker translation script
 * for a locale and exposes its path as a request attribute only when the file exists in the web
 * application. The other sets the script folder and the debug flags from the app configuration and
 * the debug parameter.
 */
package com.ibm.team.integration.reporting.ui.utils;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PageUtils {

	private static String DATE_PICKER_I18N_PATH_PREFIX = "/js/datepicker/locales/bootstrap-datepicker.";
	private static String DATE_PICKER_I18N_ATTR_NAME = "datepicker_i18n_file";
	
	// locales that have a datepicker translation file
	private static List<String> supportedLocales;

	static {
			supportedLocales = new ArrayList<String>();
			supportedLocales.add("cs");
			supportedLocales.add("de");
			supportedLocales.add("es");
			supportedLocales.add("fr");
			supportedLocales.add("hu");
			supportedLocales.add("it");
			supportedLocales.add("ja");
			supportedLocales.add("ko");
			supportedLocales.add("pl");
			supportedLocales.add("pt-BR");
			supportedLocales.add("ru");
			supportedLocales.add("tr");
			supportedLocales.add("zh");
			supportedLocales.add("zh-HK");
			supportedLocales.add("zh-TW");
			
	}

	
	public static void enableDatePickerI18N(HttpServletRequest request, HttpServletResponse response) {
		enableDatePickerI18N(request, response, true);
	}
	
	public static void enableDatePickerI18N(HttpServletRequest request, HttpServletResponse response, boolean useRequest) {
		
		Locale locale = useRequest ? request.getLocale(): response.getLocale();
		// Tags that match no entry, e.g. "de_DE" or "zh_TW_#Hant", fall back to the bare language,
		// and then to English.
		String languageTag = locale.toString().replace("_", "-");
		// Exact tags are tried first: pt_BR becomes pt-BR and matches, while en_US becomes en-US,
		// misses, and its language en misses too, so the English file is chosen.
		if (!supportedLocales.contains(languageTag)) {
			languageTag = locale.getLanguage();
		}
		String path = null;
		if (languageTag != null && supportedLocales.contains(languageTag)) {
			// zh and zh-HK are served by the zh-CN file, while zh-TW keeps its own.
			if (!(languageTag.equals(Locale.CHINESE.toString()) || languageTag.equals("zh-HK"))) {
				path = DATE_PICKER_I18N_PATH_PREFIX.concat(languageTag).concat(".min.js");
			} else {
				// datepciker library does not support Chinese(Mandarin - simplified) / Chinese(Mandarin - Hong Kong)
				path = DATE_PICKER_I18N_PATH_PREFIX.concat("zh-CN").concat(".min.js");
			}
		} else {
			//we were missing support for the locale so lets use default
			path = DATE_PICKER_I18N_PATH_PREFIX.concat(Locale.ENGLISH.toString()).concat(".min.js");
		}
		// getSession creates a session when the request has none. getRealPath can return null, and
		// then, as when the file is absent, the attribute stays unset.
		String realPath = request.getSession().getServletContext().getRealPath(path);
		if (realPath != null && java.nio.file.Files.exists(java.nio.file.Paths.get(realPath))) {
			request.setAttribute(DATE_PICKER_I18N_ATTR_NAME, path);
		}

	}

	public static void instrumentDebugMode(HttpServletRequest servletRequest) {
		AppConfiguration instance = AppConfiguration.getInstance();
		// Debug mode is on globally from the configuration, or for one request with debug=true;
		// debugJavascript below reflects only the global setting.
		boolean debugMode = instance.isJavscriptDebug() || Boolean.parseBoolean(servletRequest.getParameter("debug"));
		if(debugMode) 
			servletRequest.setAttribute("jspath", "js");
		else
			servletRequest.setAttribute("jspath", "js/min");
		servletRequest.setAttribute("debug", debugMode);
		servletRequest.setAttribute("debugJavascript", instance.isJavscriptDebug());
	}

}
