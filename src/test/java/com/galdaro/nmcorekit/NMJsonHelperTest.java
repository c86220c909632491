/*
 * Checks NMJsonHelper in two directions. A round trip keeps primitives, boxed values, a long past
 * the int range and a String array. Parsing from a JSONObject shows that a value of the wrong JSON
 * type is not converted: it falls back to false or 0. Empty or null text gives null.
 */
package com.galdaro.nmcorekit;

import android.app.Application;

import org.robolectric.annotation.Config;

import com.galdaro.nmcorekit.helpers.NMJsonHelper;
import com.lordetia.intouch.InTouchTestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** NMJsonHelper with the kit's gson adapters. */
@RunWith(InTouchTestRunner.class)
@Config(application = Application.class)
public class NMJsonHelperTest {

    public static class Values {
        public boolean on;
        public Boolean boxedOn;
        /**
         * Defaults to true, so reading false back proves the value came from the JSON and not from
         * the default.
         */
        public boolean off = true;
        public int count;
        public Integer boxedCount;
        public float ratio;
        public Float boxedRatio;
        public long time;
    }

    @Test
    public void booleansAndNumbersRoundTrip() {
        Values v = new Values();
        v.on = true;
        v.boxedOn = true;
        v.off = false;
        v.count = -42;
        v.boxedCount = 7;
        v.ratio = 1.5f;
        v.boxedRatio = 0.25f;
        // A value past the int range, so the round trip shows the long is not narrowed.
        v.time = 1420466580000L;

        Values back = NMJsonHelper.fromJson(NMJsonHelper.toJson(v), Values.class);
        assertTrue(back.on);
        assertTrue(back.boxedOn);
        assertFalse(back.off);
        assertEquals(-42, back.count);
        assertEquals(Integer.valueOf(7), back.boxedCount);
        assertEquals(1.5f, back.ratio, 0f);
        assertEquals(Float.valueOf(0.25f), back.boxedRatio);
        assertEquals(1420466580000L, back.time);

        String[] ids = NMJsonHelper.fromJson(NMJsonHelper.toJson(new String[]{"a", "b"}), String[].class);
        assertEquals("b", ids[1]);
    }

    @Test
    public void adaptersReadOnlyPlainLiterals() throws Exception {
        // Each value has the wrong JSON type for its field: a quoted true, a number for a Boolean,
        // and quoted numbers.
        Values v = NMJsonHelper.fromJson(new JSONObject("{\"on\":\"true\",\"boxedOn\":1,\"count\":\"7\",\"ratio\":\"1.5\"}"), Values.class);
        assertFalse(v.on);
        // The boxed Boolean gets false, not null, from the number 1.
        assertFalse(v.boxedOn);
        assertEquals(0, v.count);
        assertEquals(0f, v.ratio, 0f);

        // Empty or null text gives null rather than an exception.
        assertNull(NMJsonHelper.fromJson("", Values.class));
        assertNull(NMJsonHelper.fromJson((String) null, Values.class));
    }
}
