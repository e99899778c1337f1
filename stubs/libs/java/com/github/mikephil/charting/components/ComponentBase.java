// Stand-in for MPAndroidChart's chart component base (com.github.mikephil.charting): a part of the chart that can be switched off.
package com.github.mikephil.charting.components;

public class ComponentBase {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
