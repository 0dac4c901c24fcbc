/*
 * Declares a single public integer constant and nothing else.
 */
package androidx.lifecycle.viewmodelstoreids;

public final class ViewTreeViewModelStoreIds {

    public static final int view_tree_view_model_store_owner = 2131165388;
}
