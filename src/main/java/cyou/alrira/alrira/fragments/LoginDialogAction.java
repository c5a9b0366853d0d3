/*
 * A ResultSupplier for the success states of the login dialog. The constructor used fixes the
 * kind: kind 0 pairs a MaterialDialog with the logged-in user, and kind 1 pairs two
 * ConstraintLayouts for signup success. The fields view and payload are loosely typed and are cast
 * back in invoke according to kind.
 */
package cyou.alrira.alrira.fragments;

import android.view.KeyEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import cyou.alrira.alrira.models.CatalogAPI;

import functions.ResultSupplier;

public final class LoginDialogAction implements ResultSupplier {
    public final int kind;
    /**
     * Holds the MaterialDialog for kind 0 or the first ConstraintLayout for kind 1. Both are
     * KeyEvent.Callback types, since Dialog and View implement that interface.
     */
    public final KeyEvent.Callback view;
    public final Object payload;
    public final CatalogHomeFragment fragment;

    public LoginDialogAction(MaterialDialog materialDialog, CatalogHomeFragment catalogHomeFragment, CatalogAPI.User user) {
        this.kind = 0;
        this.view = materialDialog;
        this.fragment = catalogHomeFragment;
        this.payload = user;
    }

    public LoginDialogAction(ConstraintLayout constraintLayout, ConstraintLayout constraintLayout2, CatalogHomeFragment catalogHomeFragment) {
        this.kind = 1;
        this.view = constraintLayout;
        this.payload = constraintLayout2;
        this.fragment = catalogHomeFragment;
    }

    @Override
    public final Object invoke() {
        // kind is set only by the two constructors, so each cast matches what the constructor for
        // that kind stored.
        if (this.kind != 0) {
            return CatalogHomeFragment$showLoginDialog$1$4$1.showSignupSuccess((ConstraintLayout) this.view, (ConstraintLayout) this.payload, this.fragment);
        }
        return CatalogHomeFragment$showLoginDialog$1$2$1.showLoginSuccess((MaterialDialog) this.view, this.fragment, (CatalogAPI.User) this.payload);
    }
}
