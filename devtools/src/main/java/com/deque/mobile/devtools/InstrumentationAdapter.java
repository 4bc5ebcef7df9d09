/*
 * Lets Java code supply the screen-rotation answer as a Kotlin Function0 while satisfying the full
 * InstrumentationProvider contract. All other overrides forward to the interface's DefaultImpls
 * helpers, which take the receiver as an explicit first argument; this adapter is passed as that
 * receiver.
 */
package com.deque.mobile.devtools;

import com.deque.axe.android.AxeDevice;
import com.deque.axe.android.AxeView;
import com.deque.axe.android.InstrumentationProvider;
import com.deque.axe.android.colorcontrast.AxeImage;

import java.io.File;

import kotlin.jvm.functions.Function0;

/**
 * InstrumentationProvider whose rotation check is supplied by a function; all other
 * members use the interface's default implementations.
 */
public final class InstrumentationAdapter implements InstrumentationProvider {

    /**
     * Invoked again on every checkCanRotateScreen call, so its answer is never cached; a null
     * function is accepted here and only fails when the check is first made.
     */
    public final Function0<Boolean> rotationCheck;

    public InstrumentationAdapter(Function0<Boolean> rotationCheck) {
        this.rotationCheck = rotationCheck;
    }

    @Override
    public Boolean checkCanRotateScreen() {
        // The boxed result passes through unchanged, so a function that returns null makes this
        // method return null rather than false.
        return this.rotationCheck.invoke();
    }

    @Override
    public File getExternalFile() {
        return InstrumentationProvider.DefaultImpls.getExternalFile(this);
    }

    @Override
    public AxeView getAxeView(AxeDevice device) {
        return InstrumentationProvider.DefaultImpls.getAxeView(this, device);
    }

    @Override
    public AxeDevice getDeviceMetrics() {
        return InstrumentationProvider.DefaultImpls.getDeviceMetrics(this);
    }

    @Override
    public void setInstrumentationListeners(Object listeners) {
        InstrumentationProvider.DefaultImpls.setInstrumentationListeners(this, listeners);
    }

    @Override
    public AxeImage takeAndProcessScreenshot() {
        return InstrumentationProvider.DefaultImpls.takeAndProcessScreenshot(this);
    }

    @Override
    public AxeImage takeScreenshot() {
        return InstrumentationProvider.DefaultImpls.takeScreenshot(this);
    }

}
