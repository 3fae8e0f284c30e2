/*
 * Reuses the floating widget for the recorder, changing only the screen and the icon through the
 * two hooks.
 */
package com.calvedex.hearing.applicationlivepro.service;

import com.calvedex.hearing.applicationlivepro.R;
import com.calvedex.hearing.applicationlivepro.actrecording.Recrdng;

/**
 * The recorder's floating widget: a tap opens the recorder screen.
 */
public class RecordingWidgetService extends MicWidgetService {

    @Override
    protected Class<?> screen() {
        return Recrdng.class;
    }

    @Override
    protected int icon() {
        return R.drawable.rec;
    }
}
