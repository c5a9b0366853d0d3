/*
 * One ResultSupplier class serves three catalog actions, picked by the kind given at construction.
 * Kinds 0 and 1 expect a CatalogGameFragment and show its last or unknown error. Any other kind
 * expects a CatalogLoadFragment and navigates away from the loader.
 */
package cyou.alrira.alrira.fragments;

import androidx.fragment.app.Fragment;

import functions.ResultSupplier;

public final class CatalogFragmentAction implements ResultSupplier {
    public final int kind;
    public final Fragment fragment;

    public CatalogFragmentAction(Fragment fragment, int i) {
        this.kind = i;
        this.fragment = fragment;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // The cast must match the kind: passing the wrong fragment type for a kind throws
                // ClassCastException when invoke runs.
                return CatalogGameFragment$onCreateView$showReviewDialog$1$1$1$1.showLastError((CatalogGameFragment) this.fragment);
            case 1:
                return CatalogGameFragment$onCreateView$showReviewDialog$1$1$1$1.showUnknownError((CatalogGameFragment) this.fragment);
            default:
                return CatalogLoadFragment$onCreateView$1.navigateFromLoader((CatalogLoadFragment) this.fragment);
        }
    }
}
