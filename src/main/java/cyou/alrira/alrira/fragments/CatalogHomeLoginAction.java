/*
 * One ResultSupplier class covers the login and signup dialog states of CatalogHomeFragment,
 * picked by kind. Kinds 0 to 2 are login loading, error and unknown error. Kinds 3 to 5 are the
 * same three states for signup.
 */
package cyou.alrira.alrira.fragments;

import functions.ResultSupplier;

public final class CatalogHomeLoginAction implements ResultSupplier {
    public final int kind;
    public final CatalogHomeFragment fragment;

    public CatalogHomeLoginAction(CatalogHomeFragment catalogHomeFragment, int i) {
        this.kind = i;
        this.fragment = catalogHomeFragment;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return CatalogHomeFragment$showLoginDialog$1$2$1.showLoginLoading(this.fragment);
            case 1:
                return CatalogHomeFragment$showLoginDialog$1$2$1.showLoginError(this.fragment);
            case 2:
                return CatalogHomeFragment$showLoginDialog$1$2$1.showLoginUnknownError(this.fragment);
            case 3:
                return CatalogHomeFragment$showLoginDialog$1$4$1.showSignupLoading(this.fragment);
            case 4:
                return CatalogHomeFragment$showLoginDialog$1$4$1.showSignupError(this.fragment);
            // Any kind not listed above lands here, including 5, negative values and values above
            // 5. For example, kind 7 shows the signup unknown error.
            default:
                return CatalogHomeFragment$showLoginDialog$1$4$1.showSignupUnknownError(this.fragment);
        }
    }
}
