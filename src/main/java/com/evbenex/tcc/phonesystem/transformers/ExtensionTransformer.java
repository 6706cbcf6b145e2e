/*
 * Strips and restores a phone extension prefix read from the application configuration. Every
 * method except addSlashForPlus returns numbers unchanged when no prefix is set.
 */
package com.evbenex.tcc.phonesystem.transformers;

import com.evbenex.tcc.MainVerticle;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ExtensionTransformer {

	private String prefix;

	/**
	 * The prefix is read once. A null appConfig leaves it null, which disables transforming.
	 */
	public ExtensionTransformer() {
		if (MainVerticle.appConfig != null) {
			prefix = MainVerticle.appConfig.getString("phonesystem.extension.prefix.remove");
		}
	}

	public boolean isTransformingNeeded() {
		return StringUtils.isNotEmpty(prefix);
	}

	public String removePrefix(String number) {
		if (StringUtils.isEmpty(prefix)) {
			return number;
		}
		// Backslashes go first, and then every occurrence of the prefix, not just a leading one.
		// With prefix "9", "\+9190" becomes "+9190" and then "+10".
		return number.replace("\\", "")
		             .replace(prefix, "");
	}

	public String restorePrefix(String number, Collection<String> allExtensions) {
		if (StringUtils.isEmpty(prefix)) {
			return number;
		}
		// A null or empty collection always gets the prefix added. Otherwise the prefix is added
		// only when the prefixed number is a known extension.
		if (!CollectionUtils.isEmpty(allExtensions) && !allExtensions.contains(prefix + number)) {
			return number;
		}
		return prefix + number;
	}

	public String addSlashForPlus(String number) {
		if (number.startsWith("+")) {
			return "\\" + number;
		}
		return number;
	}
}
