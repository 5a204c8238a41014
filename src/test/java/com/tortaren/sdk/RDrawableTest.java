/*
 * Checks under Robolectric that each static int in R$drawable is the id of a resource whose entry
 * name equals the field name, that the drawable loads, and that exactly 709 such fields exist.
 */
package com.tortaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
public class RDrawableTest {
    @Test
    public void everyIdNamesItsDrawable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int checked = 0;
        for (Field field : R$drawable.class.getDeclaredFields()) {
            // Non-static fields are skipped, since getInt(null) can't read them.
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            int id = field.getInt(null);
            assertEquals(field.getName(), context.getResources().getResourceEntryName(id));
            assertNotNull(field.getName(), context.getDrawable(id));
            checked++;
        }
        assertEquals(709, checked);
    }
}
