/*
 * Robolectric checks that the ApiModelHelpers builders return framework objects carrying the given
 * values, and that the casts let null through but reject a wrong type.
 */
package androidx.core.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.ClipData;
import android.text.TextPaint;
import android.view.ContentInfo;

import androidx.activity.ComponentDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiModelHelpersTest {
    @Test
    public void buildersReachTheFramework() {
        ClipData clip = ClipData.newPlainText("label", "text");
        ContentInfo info = ApiModelHelpers.createContentInfoBuilder(clip, ContentInfo.SOURCE_CLIPBOARD).build();
        // assertSame checks that the very ClipData instance is kept, not an equal one.
        assertSame(clip, info.getClip());
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, info.getSource());
        // A builder made from an existing info must carry its source over.
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, ApiModelHelpers.createContentInfoBuilderFrom(info).build().getSource());

        TextPaint paint = new TextPaint();
        assertSame(paint, ApiModelHelpers.createPrecomputedTextParamsBuilder(paint).build().getTextPaint());

        // ComponentDialog needs a context, which the Robolectric application supplies.
        ComponentDialog dialog = new ComponentDialog(RuntimeEnvironment.getApplication());
        assertNotNull(ApiModelHelpers.getOnBackInvokedDispatcher(dialog));
    }

    @Test
    public void castsPassNullAndRejectOtherTypes() {
        // A null reference casts to any type, so both helpers must return null.
        assertNull(ApiModelHelpers.castToOutcomeReceiver(null));
        assertNull(ApiModelHelpers.castToHeaderDecodedListener(null));
        try {
            ApiModelHelpers.castToOutcomeReceiver("not a receiver");
            // Reached only if no ClassCastException was thrown; the empty catch is the passing
            // path.
            fail();
        } catch (ClassCastException expected) {
        }
    }
}
