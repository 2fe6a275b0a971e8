// Host stand-in: message helper.
package org.bravibex.tm.web.i18n;

import java.util.Locale;

import org.springframework.context.support.ResourceBundleMessageSource;

public class InternationalizationHelper extends ResourceBundleMessageSource {
	public String internationalize(String key, Locale locale) {
		return getMessage(key, null, locale);
	}
}
