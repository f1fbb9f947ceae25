/*
 * Checks the static helpers of DatabusUtils on upper-cased column maps like those of ChangedRow:
 * the typed getters and hasChanged.
 */
package com.ixtavan.databus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.otter.canal.protocol.CanalEntry.EventType;
import com.ixtavan.databus.ChangedRow;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DatabusUtilsTest {

    @Test
    public void typedGetters() throws Exception {
        // Keys are upper case while lookups use any case, so the getters must match names
        // case-insensitively. Text that does not parse and absent columns give null, and so do
        // all-zero dates, while both date-time and date-only text parse.
        Map<String, String> values = new HashMap<>();
        values.put("ID", "42");
        values.put("PRICE", "2.5");
        values.put("NAME", "x");
        values.put("ZERO", "0000-00-00");
        values.put("ZERO_TIME", "0000-00-00 00:00:00");
        values.put("TIME", "2020-01-02 03:04:05");
        values.put("DAY", "2020-01-02");
        assertEquals(Long.valueOf(42), DatabusUtils.getLong(values, "id"));
        assertEquals(Integer.valueOf(42), DatabusUtils.getInt(values, "Id"));
        assertEquals(Double.valueOf(2.5), DatabusUtils.getDouble(values, "price"));
        assertEquals(Float.valueOf(2.5f), DatabusUtils.getFloat(values, "price"));
        assertEquals("x", DatabusUtils.getString(values, "name"));
        assertNull(DatabusUtils.getLong(values, "name"));
        assertNull(DatabusUtils.getInt(values, "missing"));
        assertNull(DatabusUtils.getDouble(values, "name"));
        assertNull(DatabusUtils.getDate(values, "zero"));
        assertNull(DatabusUtils.getDate(values, "zero_time"));
        assertNull(DatabusUtils.getDate(values, "missing"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-02 03:04:05"), DatabusUtils.getDate(values, "time"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-02"), DatabusUtils.getDate(values, "day"));
    }

    @Test
    public void hasChanged() {
        // INSERT counts as changed whatever the columns. For UPDATE only A differs, and the cases
        // show the flag's rule. With true, every named column must differ: a,b is false and a
        // alone is true. With false, one differing column is enough: b,a is true and b alone is
        // false.
        ChangedRow row = new ChangedRow();
        row.setChangedType(EventType.INSERT);
        assertTrue(DatabusUtils.hasChanged(row, true, "a"));
        Map<String, String> old = new HashMap<>();
        old.put("A", "1");
        old.put("B", "1");
        Map<String, String> now = new HashMap<>(old);
        now.put("A", "2");
        row.setChangedType(EventType.UPDATE);
        row.setOldValue(old);
        row.setNewValue(now);
        assertTrue(DatabusUtils.hasChanged(row, false, "b", "a"));
        assertFalse(DatabusUtils.hasChanged(row, true, "a", "b"));
        assertTrue(DatabusUtils.hasChanged(row, true, "a"));
        assertFalse(DatabusUtils.hasChanged(row, false, "b"));
    }
}
