package androidx.activity.result;

import android.content.Intent;

/**
 * Stand-in, not the androidx library: the activity result that androidx.activity.result.g.c builds,
 * holding a result code and its intent.
 */
public final class a_2 {
    private final int resultCode;
    private final Intent data;

    public a_2(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
