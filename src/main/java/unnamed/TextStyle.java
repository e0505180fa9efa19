/*
 * Lists nine text roles, each with a size, a weight from 400 to 800 and a color resource; the
 * three fields are final and set once by the constructor.
 */
package unnamed;

import lat.yoz.wpn.R;

public enum TextStyle {
    DISPLAY(32.0f, 800, R.color.ui_text),
    TITLE(22.0f, 700, R.color.ui_text),
    STATE(20.0f, 700, R.color.ui_text),
    HEADLINE(17.0f, 600, R.color.ui_text),
    LEAD(17.0f, 400, R.color.ui_text_2),
    BODY(16.0f, 400, R.color.ui_text),
    LABEL(14.0f, 600, R.color.ui_text_2),
    SMALL(14.0f, 400, R.color.ui_text_3),
    CODE(20.0f, 600, R.color.ui_text);

    public final int colorRes;
    public final float size;
    public final short weight;

    /**
     * weight is narrowed to short; every listed value fits.
     */
    TextStyle(float size, int weight, int colorRes) {
        this.size = size;
        this.weight = (short) weight;
        this.colorRes = colorRes;
    }
}
