package com.galroro.util;

import android.content.Context;
import android.content.res.Resources;

import java.util.LinkedHashMap;
import java.util.Map;

public class ResourceHelper {

	/**
	 * Reads a string-array whose items have the form "key|value" into a map, in array order.
	 * Items without '|' are skipped. Returns null when the array does not exist.
	 */
	public static Map<String, String> getHashMapResource(Context ctx, int arrayId) {
		String[] entries;
		try {
			entries = ctx.getResources().getStringArray(arrayId);
		} catch (Resources.NotFoundException e) {
			return null;
		}
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String entry : entries) {
			int sep = entry.indexOf('|');
			if (sep < 0)
				continue;
			map.put(entry.substring(0, sep).trim(), entry.substring(sep + 1).trim());
		}
		return map;
	}

	/**
	 * Looks a resource up by name; 0 when the name is null or unknown.
	 */
	public static int getResourceId(Context ctx, String name, String type, String pkg) {
		if (name == null)
			return 0;
		return ctx.getResources().getIdentifier(name, type, pkg);
	}
}
