/*
 * Replaces every "{locale}" in a template URL with the locale's language code when it is "en" or
 * "fr", and with "en" for any other language, e.g. German gives "/en/".
 */
package com.valmetro.client.identity.utils.freemarker;

import java.util.Locale;

public class URLTemplateMapping implements URLMapping {

	private final String en = Locale.ENGLISH.getLanguage();
	private final String fr = Locale.FRENCH.getLanguage();
	
	@Override
	public String map(String originalUrl, Locale locale) {
		
		String url;
		String language = locale.getLanguage();
		
		if(language.equals(en) || language.equals(fr)){
			url = originalUrl.replaceAll("(\\{locale\\})", language);
		}else{
			url = originalUrl.replaceAll("(\\{locale\\})", en);
		}
		
		return url;
	}
}
