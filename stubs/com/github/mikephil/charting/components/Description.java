// Stand-in for MPAndroidChart 3.1.0 Description: only its enabled flag is used, and it is not drawn.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
