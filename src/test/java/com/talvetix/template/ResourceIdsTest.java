/*
 * Checks that each name resolved in the app package has the same id as the matching constant in
 * that package's R classes, across eight resource types. It also checks that the layouts and the
 * string Main needs at start are present.
 */
package com.talvetix.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	static final String PKG = "com.talvetix.WITF";

	@Test
	public void writtenResourcesKeepTheIdsOfR() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (String type : new String[] { "anim", "color", "drawable", "id", "layout", "string", "style", "attr" }) {
			for (Field f : Class.forName(PKG + ".R$" + type).getFields()) {
				// Only static int fields are compared; any other field is skipped.
				if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class)
					continue;
				int found = res.getIdentifier(f.getName(), type, PKG);
				// 0: the name is not written, so its id stays unused
				if (found != 0)
					assertEquals(type + "/" + f.getName(), f.getInt(null), found);
			}
		}
		// A few names are checked directly, so a loop that found nothing cannot pass without
		// comparing anything.
		assertEquals(com.talvetix.WITF.R.layout.main, res.getIdentifier("main", "layout", PKG));
		assertEquals(com.talvetix.WITF.R.layout.splash_screen, res.getIdentifier("splash_screen", "layout", PKG));
		assertEquals(com.talvetix.WITF.R.string.appDeactivated, res.getIdentifier("appDeactivated", "string", PKG));
		assertTrue(res.getString(com.talvetix.WITF.R.string.appDeactivated).length() > 0);
	}
}
