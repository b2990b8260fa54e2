/*
 * Checks that the result built from an OK code and an Intent gives back that code and that very
 * Intent.
 */
package androidx.activity.result.g;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ResultContractTest {
    @Test
    public void resultHoldsTheCodeAndIntent() {
        Intent intent = new Intent("pick");
        a_2 result = new c().a(Activity.RESULT_OK, intent);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // assertSame, not assertEquals: the data must be the same object that was passed in.
        assertSame(intent, result.getData());
    }
}
