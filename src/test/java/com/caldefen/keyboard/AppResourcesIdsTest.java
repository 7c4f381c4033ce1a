/*
 * For each nested class of AppResources, the test finds R's nested class with the same simple name
 * and compares every static int field against R's field of that name. The test fails if R lacks
 * the class or the field.
 */
package com.caldefen.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

/** Every id written in AppResources is the one the built resource table gives that name. */
public class AppResourcesIdsTest {

    @Test
    public void everyAppResourcesIdMatchesR() throws Exception {
        int checked = 0;
        for (Class<?> type : AppResources.class.getDeclaredClasses()) {
            Class<?> r = Class.forName(R.class.getName() + "$" + type.getSimpleName());
            for (Field f : type.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
                assertEquals(type.getSimpleName() + "." + f.getName(), r.getField(f.getName()).getInt(null), f.getInt(null));
                checked++;
            }
        }
        // At least 74 fields must be compared, so the test cannot pass when there is nothing to
        // check.
        assertTrue(checked >= 74);
    }
}
