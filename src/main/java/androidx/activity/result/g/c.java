/*
 * Wraps a result code and its Intent into a new androidx.activity.result.a_2 object.
 */
package androidx.activity.result.g;

import android.content.Intent;

public final class c extends a_2<Intent, androidx.activity.result.a_2> {
    @Override
    public androidx.activity.result.a_2 a(int resultCode, Intent intent) {
        return new androidx.activity.result.a_2(resultCode, intent);
    }
}
