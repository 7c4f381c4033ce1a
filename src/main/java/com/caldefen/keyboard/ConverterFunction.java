package com.caldefen.keyboard;

import a1.Function1;

public final class ConverterFunction implements Function1 {
    public final int type;

    public ConverterFunction(int i) {
        this.type = i;
    }

    @Override
    public final Object invoke(Object obj) {
        // Type 0 and types above 2 unbox an Integer, so null there throws NullPointerException.
        // Type 1 expects a String, type 2 a TextSnippet.
        switch (this.type) {
            case 0:
                return AudioRecorderHelper.noopIntHandler(((Integer) obj).intValue());
            case 1:
                return AudioRecorderHelper.noopStringHandler((String) obj);
            case 2:
                return SettingsActivity.snippetLabel((TextSnippet) obj);
            default:
                return VKeyKeyboardService.mapIntValue(((Integer) obj).intValue());
        }
    }
}
