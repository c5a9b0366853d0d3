/*
 * A stateless supplier whose invoke returns the result of
 * CatalogListFragment$showFilterDialog$1$4$3.unitResult().
 */
package cyou.alrira.alrira.fragments;

import functions.ResultSupplier;

public final class FilterDialogAction implements ResultSupplier {
    public FilterDialogAction() {
    }

    @Override
    public final Object invoke() {
        return CatalogListFragment$showFilterDialog$1$4$3.unitResult();
    }
}
