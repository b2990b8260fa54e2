/*
 * Declares one public static integer constant, view_tree_view_model_store_owner, with a fixed
 * value.
 */
package androidx.lifecycle.z;

public final class a_2 {
    public static final int view_tree_view_model_store_owner = 2131165494;
}
