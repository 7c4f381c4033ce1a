package com.caldefen.keyboard;

/**
 * Runnable over a shared holder. Kind 0 resets collapsible state, and any other kind binds the AI
 * models.
 */
public final class SettingsRunnable implements Runnable {
    public final kotlin.jvm.internal.Ref.BooleanRef task;
    public final int kind;

    public SettingsRunnable(kotlin.jvm.internal.Ref.BooleanRef booleanHolder, int kind) {
        this.kind = kind;
        this.task = booleanHolder;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SettingsActivity.resetCollapsibleState(this.task);
                return;
            default:
                SettingsActivity.bindAiModels(this.task);
                return;
        }
    }
}
