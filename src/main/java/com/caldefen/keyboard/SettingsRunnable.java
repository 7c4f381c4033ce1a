package com.caldefen.keyboard;

/**
 * Runnable over a shared holder. Kind 0 resets collapsible state, and any other kind ends the
 * model spinner's init suppression.
 */
public final class SettingsRunnable implements Runnable {
    public final kotlin.jvm.internal.Ref.BooleanRef flag;
    public final int kind;

    public SettingsRunnable(kotlin.jvm.internal.Ref.BooleanRef flag, int kind) {
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SettingsActivity.resetCollapsibleState(this.flag);
                return;
            default:
                SettingsActivity.endModelInitSuppression(this.flag);
                return;
        }
    }
}
