/*
 * Declares a single public integer constant and nothing else.
 */
package androidx.lifecycle.viewtreeids;

public final class ViewTreeLifecycleIds {

    public static final int view_tree_lifecycle_owner = 2131165386;
}
