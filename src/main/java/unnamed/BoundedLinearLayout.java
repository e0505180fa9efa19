/*
 * Caps the width this LinearLayout is measured with at a fixed maxWidth, leaving height
 * measurement to LinearLayout unchanged.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class BoundedLinearLayout extends LinearLayout {
    public final int maxWidth;

    public BoundedLinearLayout(Context context, int maxWidth) {
        super(context);
        this.maxWidth = maxWidth;
    }

    @Override // android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        int spec = widthMeasureSpec;
        // Only the size is compared, whatever its mode. When the size is larger, the spec becomes
        // exactly maxWidth (1073741824 is MeasureSpec.EXACTLY), so maxWidth 600 under a 1080 spec
        // measures at 600.
        if (size > this.maxWidth) {
            spec = View.MeasureSpec.makeMeasureSpec(this.maxWidth, 1073741824);
        }
        super.onMeasure(spec, heightMeasureSpec);
    }
}
