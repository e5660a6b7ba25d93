package com.dordetix.trichoscope.ui.screen.capture;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Relance de la composition de CaptureScreen avec les mêmes arguments. */
public final class CaptureScreenExternalSyntheticLambda8 implements Function2 {
    /**
     * Every argument of the call is captured here so a later invocation repeats it exactly.
     * changed and defaults are forwarded untouched.
     */
    public final CaptureUiState state;
    public final CaptureViewModel viewModel;
    public final String moduleId;
    public final Function1 onFinish;
    public final Function0 onBack;
    public final boolean flag;
    public final Modifier modifier;
    public final int changed;
    public final int defaults;

    public CaptureScreenExternalSyntheticLambda8(CaptureUiState state, CaptureViewModel viewModel, String moduleId, Function1 onFinish, Function0 onBack, boolean flag, Modifier modifier, int changed, int defaults) {
        this.state = state;
        this.viewModel = viewModel;
        this.moduleId = moduleId;
        this.onFinish = onFinish;
        this.onBack = onBack;
        this.flag = flag;
        this.modifier = modifier;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object changedArg) {
        // changedArg is cast to Integer. Anything else throws ClassCastException, and null throws
        // NullPointerException on unboxing.
        return CaptureScreenKt.CaptureScreen$lambda$8(this.state, this.viewModel, this.moduleId, this.onFinish, this.onBack, this.flag, this.modifier, this.changed, this.defaults, (Composer) composer, ((Integer) changedArg).intValue());
    }
}
