// Stand-in for iText 7's com.itextpdf.layout.property.UnitValue, drawn through OpenPDF: a percentage,
// used for table widths and column widths of OpenPDF tables.
package com.itextpdf.layout.property;

public class UnitValue {
    private final float value;

    private UnitValue(float value) {
        this.value = value;
    }

    public static UnitValue createPercentValue(float percent) {
        return new UnitValue(percent);
    }

    /** Turns relative widths into percentages that add up to 100. */
    public static UnitValue[] createPercentArray(float[] widths) {
        float sum = 0f;
        for (float w : widths) {
            sum += w;
        }
        UnitValue[] result = new UnitValue[widths.length];
        for (int i = 0; i < widths.length; i++) {
            result[i] = new UnitValue(sum > 0f ? widths[i] * 100f / sum : 100f / widths.length);
        }
        return result;
    }

    /** The percentage. */
    public float getValue() {
        return value;
    }
}
