// Stand-in for crystalrangeseekbar's change listener (com.crystal.crystalrangeseekbar).
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
