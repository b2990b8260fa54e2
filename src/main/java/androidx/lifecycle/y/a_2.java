/*
 * Declares one public static integer constant, view_tree_lifecycle_owner, with a fixed value.
 */
package androidx.lifecycle.y;

public final class a_2 {
    public static final int view_tree_lifecycle_owner = 2131165492;
}
