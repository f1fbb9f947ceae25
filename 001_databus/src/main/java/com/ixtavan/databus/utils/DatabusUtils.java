/*
 * Reads typed column values out of a row's name-to-text map and decides whether a row change
 * touched given columns. Each lookup upper-cases the requested name, so callers may pass any case
 * but the maps must be keyed in upper case. hasChanged compares a ChangedRow's old and new maps
 * through getString.
 */
package com.ixtavan.databus.utils;

import com.alibaba.otter.canal.protocol.CanalEntry;
import com.ixtavan.databus.ChangedRow;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.DateUtils;

public class DatabusUtils {

	/**
	 * Returns null when the column is absent or its text fails NumberUtils.isNumber, so a missing
	 * or empty value gives null instead of a parse exception; the other numeric getters follow the
	 * same rule.
	 */
	public static Long getLong(Map<String, String> values, String name) {
		return values.containsKey(name.toUpperCase()) && NumberUtils.isNumber(values.get(name.toUpperCase())) ? Long
				.parseLong(values.get(name.toUpperCase())) : null;
	}

	public static Integer getInt(Map<String, String> values, String name) {
		return values.containsKey(name.toUpperCase()) && NumberUtils.isNumber(values.get(name.toUpperCase())) ? Integer
				.parseInt(values.get(name.toUpperCase())) : null;
	}

	public static Double getDouble(Map<String, String> values, String name) {
		return values.containsKey(name.toUpperCase()) && NumberUtils.isNumber(values.get(name.toUpperCase())) ? Double
				.parseDouble(values.get(name.toUpperCase())) : null;
	}

	public static Float getFloat(Map<String, String> values, String name) {
		return values.containsKey(name.toUpperCase()) && NumberUtils.isNumber(values.get(name.toUpperCase())) ? Float
				.parseFloat(values.get(name.toUpperCase())) : null;
	}

	public static String getString(Map<String, String> values, String name) {
		return values.get(name.toUpperCase());
	}

	public static Date getDate(Map<String, String> values, String name) throws ParseException {
		String newValue = values.get(name.toUpperCase());
		// MySQL zero dates are treated as missing
		return (StringUtils.isBlank(newValue) || newValue.equals("0000-00-00") || newValue.equals("0000-00-00 00:00:00")) ? null
				: DateUtils.parseDate(newValue, new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" });
	}

	/**
	 * Non-update events always count as changed. For updates, compareAll requires every
	 * named column to have changed; otherwise any single changed column is enough.
	 */
	public static boolean hasChanged(ChangedRow changedRow, boolean compareAll, String... names) {
		if (changedRow.getChangedType() != CanalEntry.EventType.UPDATE) {
			return true;
		}
		// With no names passed, this branch returns true while the any-column branch returns
		// false.
		if (compareAll) {
			boolean temp = true;
			for (String name : names) {
				// StringUtils.equals counts two nulls as equal, so a column missing from both maps
				// is unchanged.
				temp &= !StringUtils.equals(getString(changedRow.getOldValue(), name), getString(changedRow.getNewValue(), name));
			}
			return temp;
		} else {
			boolean temp = false;
			for (String name : names) {
				temp |= !StringUtils.equals(getString(changedRow.getOldValue(), name), getString(changedRow.getNewValue(), name));
				// Stops at the first differing column, skipping the rest.
				if (temp) {
					return temp;
				}
			}
			return temp;
		}

	}

}
