/*
 * Maps each LauncherFragment.LayoutMode ordinal to a fixed case number for switch statements,
 * built once when the class loads: GridSmall gives 1, GridLarge 2, List 3.
 */
package cyou.alrira.alrira.adapters;

import cyou.alrira.alrira.fragments.LauncherFragment;

public abstract class LayoutModeSwitchMap {
    public static final int[] $SwitchMap$cyou$alrira$alrira$fragments$LauncherFragment$LayoutMode;

    static {
        // The array is sized to the enum at run time, so an unlisted constant maps to 0, and each
        // NoSuchFieldError catch lets the table still build if a listed constant is absent.
        int[] iArr = new int[LauncherFragment.LayoutMode.values().length];
        $SwitchMap$cyou$alrira$alrira$fragments$LauncherFragment$LayoutMode = iArr;
        try {
            iArr[LauncherFragment.LayoutMode.GridSmall.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[LauncherFragment.LayoutMode.GridLarge.ordinal()] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        try {
            iArr[LauncherFragment.LayoutMode.List.ordinal()] = 3;
        } catch (NoSuchFieldError unused3) {
        }
    }
}
