/*
 * Abstract holder that exposes a single shared CatalogCompanion instance, created once when the
 * class loads.
 */
package cyou.alrira.alrira.fragments;

public abstract class CatalogHolder {
    public static final CatalogCompanion Companion = new CatalogCompanion();
}
