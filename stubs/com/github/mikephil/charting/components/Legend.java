// Stand-in for MPAndroidChart 3.1.0 Legend: the chart draws it in rows at its bottom and stores the height here.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public float mNeededHeight = 0f;
    private boolean mWordWrapEnabled;

    public void setWordWrapEnabled(boolean enabled) { mWordWrapEnabled = enabled; }
    public boolean isWordWrapEnabled() { return mWordWrapEnabled; }
}
