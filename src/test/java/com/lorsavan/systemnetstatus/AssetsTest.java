/*
 * Checks that the packed web assets can be read through JavaScriptInterfacePost.getFileContents.
 * The jQuery file is checked by its version banner, three minified scripts by their size, and the
 * two map pages by a function each one holds.
 */
package com.lorsavan.systemnetstatus;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The packed assets, read as the posts page reads its scripts (Android.getFileContents). */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
    @Test
    public void postsScriptsAndMapPagesArePacked() {
        JavaScriptInterfacePost android = new JavaScriptInterfacePost(RuntimeEnvironment.getApplication());
        assertTrue(android.getFileContents("jquery/jquery-3.4.1.min.js").contains("jQuery v3.4.1"));
        for (String script : new String[]{"jquery/jquery.lazy.min.js", "zoom/hammer.min.js", "imageload/load-image.all.min.js"})
            assertTrue(script, android.getFileContents(script).length() > 1000);
        assertTrue(android.getFileContents("leaflet.html").contains("function addMarker"));
        assertTrue(android.getFileContents("stakeout.html").contains("function stakeout"));
        // A missing asset gives null instead of throwing.
        assertNull(android.getFileContents("jquery/missing.js"));
    }
}
