// Stand-in for crystalrangeseekbar's final-value listener (com.crystal.crystalrangeseekbar).
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarFinalValueListener {
    void finalValue(Number minValue, Number maxValue);
}
