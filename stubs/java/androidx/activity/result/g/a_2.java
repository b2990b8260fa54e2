package androidx.activity.result.g;

import android.content.Intent;

/**
 * Stand-in, not the androidx library: the activity-result contract that androidx.activity.result.g.c
 * extends, turning a result code and intent into an O.
 */
public abstract class a_2<I, O> {
    public abstract O a(int resultCode, Intent intent);
}
