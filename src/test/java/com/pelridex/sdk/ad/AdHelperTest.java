/*
 * Checks AdHelper's two rules: isValid refuses a model as soon as any required part is missing,
 * and getStarDrawable clamps a score to the drawables 0 to 5.
 */
package com.pelridex.sdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelridex.sdk.R;
import com.pelridex.sdk.ad.model.AdModel;
import com.pelridex.sdk.ad.video.AdRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {

    @Test
    public void isValidRefusesEachMissingPart() throws Exception {
        // AdRun(5) builds a complete model, so each change below removes one part at a time.
        AdModel model = new AdRun(5).model;
        assertTrue(AdHelper.isValid(model));
        model.adData.items.get(0).videoUrl = "";
        assertFalse(AdHelper.isValid(model));
        model.adData.items.set(0, null);
        assertFalse(AdHelper.isValid(model));
        model.adData.items = new ArrayList<>();
        assertFalse(AdHelper.isValid(model));
        model.adData.items = null;
        assertFalse(AdHelper.isValid(model));
        // A fresh model is needed, since the one above has no item list left to restore.
        model = new AdRun(5).model;
        model.adData.appInfo = null;
        assertFalse(AdHelper.isValid(model));
        model.adData = null;
        assertFalse(AdHelper.isValid(model));
        assertFalse(AdHelper.isValid(null));
    }

    @Test
    public void starDrawableKeepsToZeroToFive() {
        // -1 clamps to star 0 and 9 to star 5, while 3 maps straight to star 3.
        assertEquals(R.drawable.ad_star_0, AdHelper.getStarDrawable(-1));
        assertEquals(R.drawable.ad_star_3, AdHelper.getStarDrawable(3));
        assertEquals(R.drawable.ad_star_5, AdHelper.getStarDrawable(9));
    }
}
