package com.caldefen.keyboard;

import kotlin.jvm.functions.Function1;

public final class ConverterFunction implements Function1 {
    public final int type;

    public ConverterFunction(int type) {
        this.type = type;
    }

    @Override
    public final Object invoke(Object arg) {
        // Types 0 and 1 are AudioRecorderHelper.start's no-op defaults. Types above 2 unbox an
        // Integer, so null there throws NullPointerException. Type 2 expects a TextSnippet.
        switch (this.type) {
            case 0:
                return kotlin.Unit.INSTANCE;
            case 1:
                return kotlin.Unit.INSTANCE;
            case 2:
                return SettingsActivity.snippetLabel((TextSnippet) arg);
            default:
                return VKeyKeyboardService.ignoreVoiceLevel(((Integer) arg).intValue());
        }
    }
}
