/*
 * Builds the app's styled Android views in code, taking colors from resources on the bound
 * Activity and converting padding, heights and corner radii through dp(). createButton and
 * createTextView are the base builders, and styledButton, createHeroButton and createChip add
 * colors and backgrounds on top of them. Every shape comes from createShape, usually through
 * roundedShape's bit flags, and button clicks reach a Supplier through ClickDispatcher.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import lat.yoz.wpn.MainActivity;
import lat.yoz.wpn.R;

public final class ViewFactory {

    public final Activity activity;

    public ViewFactory(MainActivity activity){
        // getClass() throws NullPointerException here if activity is null, so a missing activity
        // fails at construction rather than at the first view.
        activity.getClass();
        this.activity=activity;
    }
    public static void setEnabledWithDim(Button button, boolean enabled) {
        button.setEnabled(enabled);
        // A disabled button stays in the layout but is drawn at 45% opacity.
        button.setAlpha(enabled ? 1.0f : 0.45f);
    }
    public static RippleDrawable rippleOf(Drawable content, GradientDrawable mask, int accent) {
        // Keeps the accent's RGB and sets alpha to 0x33 (51 of 255, about 20%), e.g. accent
        // 0xFF336699 gives ripple 0x33336699.
        int ripple = (0x33 << 24) | (accent & 0x00FFFFFF);
        return new RippleDrawable(ColorStateList.valueOf(ripple), content, (Drawable) mask);
    }
    // Bits of `defaults`: 4 = no stroke width, 8 = no stroke color, 0x10 = rounded rectangle instead of oval.
    public static GradientDrawable roundedShape(ViewFactory factory, int fill, int radiusDp, int strokeDp, int strokeColor, int defaults){
        // Example: defaults 28 (0x1C) sets 4, 8 and 0x10, giving a stroke-free rounded rectangle;
        // 16 keeps the stroke; 12 leaves 0x10 clear, giving an oval.
        return factory.createShape(fill, radiusDp, (defaults & 4) != 0 ? 0 : strokeDp, (defaults & 8) != 0 ? 0 : strokeColor, (defaults & 0x10) == 0);
    }

    // Bits of `defaults`: 4 = not centered, 8 = use the style's own color.
    public static TextView labelText(ViewFactory factory, CharSequence text, TextStyle style, int colorRes, int defaults){
        // Example: defaults 0 centers the text and uses colorRes; 12 leaves it uncentered and uses
        // style.colorRes.
        return factory.createTextView(text, style, (defaults & 4) == 0, (defaults & 8) != 0 ? style.colorRes : colorRes);
    }
    public final Button createButton(String text, int textColor, Supplier onClick) {
        Context c = activity;
        Button button = new Button(c);
        button.setText((CharSequence)text);
        button.setSaveEnabled(false);
        button.setAllCaps(false);
        // Without a state list animator the button gets no default elevation change on press,
        // leaving the ripple background as its only feedback.
        button.setStateListAnimator(null);
        // TextView and View keep separate minimums, so both setters are cleared here; the same
        // applies to the 52dp height below.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(52.0f));
        button.setMinimumHeight(dp(52.0f));
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the 16 follows the user's font scale.
        button.setTextSize(2, 16.0f);
        // The weight overload of Typeface.create needs API 28; 600 gives semi-bold text.
        button.setTypeface(Typeface.create(Typeface.DEFAULT, 600, false));
        button.setTextColor( c.getColor(textColor));
        int pad = dp(20.0f);
        int padV = dp(12.0f);
        button.setPadding(pad, padV, pad, padV);
        button.setOnClickListener( new ClickDispatcher(onClick));
        return button;
    }
    public final Button styledButton(String text, ButtonStyle style, Supplier onClick) {
        Context c = this.activity;
        int textColor;
        // Colors follow ordinal(), so reordering ButtonStyle constants changes which color each
        // style gets; ordinals 4, 6 and higher fall back to ui_text.
        switch (style.ordinal()) {
            case 0: textColor = R.color.ui_on_accent; break;
            case 1: textColor = R.color.ui_accent_soft_text; break;
            case 2: textColor = R.color.ui_text; break;
            case 3: textColor = R.color.ui_accent_text; break;
            case 4: textColor = R.color.ui_text; break;
            case 5: textColor = R.color.ui_danger_text; break;
            case 6: textColor = R.color.ui_text; break;
            default: textColor = R.color.ui_text; break;
        }
        Button button = createButton(text, textColor, onClick);
        // Opaque black mask with defaults 28, a stroke-free rounded rectangle; the ripple uses
        // only its shape.
        GradientDrawable mask = roundedShape(this, -16777216, 14, 0, 0, 28);
        Drawable drawable;
        switch (style.ordinal()) {
            case 0: drawable = rippleOf(roundedShape(this, c.getColor(R.color.ui_accent), 14, 0, 0, 28), mask, c.getColor(textColor)); break;
            case 1: drawable = rippleOf(roundedShape(this, c.getColor(R.color.ui_accent_soft), 14, 0, 0, 28), mask, c.getColor(textColor)); break;
            // Only ordinal 2 has a border: 1dp in ui_border_2, kept because defaults 16 leaves
            // bits 4 and 8 clear.
            case 2: drawable = rippleOf(roundedShape(this, c.getColor(R.color.ui_surface), 14, 1, c.getColor(R.color.ui_border_2), 16), mask, c.getColor(textColor)); break;
            // Ordinals 3 and up have no content drawable, so the background is transparent and
            // only the ripple shows on press.
            default: drawable = rippleOf(null, mask, c.getColor(textColor)); break;
        }
        button.setBackground(drawable);
        // Only ROW and DANGER change gravity; other styles keep the Button default.
        if (style != ButtonStyle.ROW && style != ButtonStyle.DANGER) return button;
        button.setGravity(8388627);
        return button;
    }

    public final LinearLayout createCard() {
        Context c=activity;
        LinearLayout card = new LinearLayout(c);
        // Orientation 1 is LinearLayout.VERTICAL, so children stack top to bottom.
        card.setOrientation(1);
        card.setBackground(roundedShape(this, c.getColor( R.color.ui_surface), 20, 1, c.getColor( R.color.ui_border), 16));
        int padH = dp(20.0f);
        int padV = dp(16.0f);
        card.setPadding(padH, padV, padH, padV);
        return card;
    }

    public final int dp(float value) {
        // Unit 1 is COMPLEX_UNIT_DIP, and the cast truncates, e.g. dp(16.0f) on a 2.625 density
        // gives 42 pixels.
        return (int) TypedValue.applyDimension(1, value, activity.getResources().getDisplayMetrics());
    }

    public final EditText createTextField(String hint) {
        Context c=activity;
        EditText field = new EditText(c);
        field.setHint((CharSequence)hint);
        field.setSaveEnabled(false);
        field.setSingleLine(true);
        field.setTextSize(2, 18.0f);
        field.setTextColor( c.getColor( R.color.ui_text));
        field.setHintTextColor( c.getColor( R.color.ui_text_3));
        field.setMinHeight(dp(56.0f));
        field.setMinimumHeight(dp(56.0f));
        int padH = dp(16.0f);
        int padV = dp(12.0f);
        field.setPadding(padH, padV, padH, padV);

        StateListDrawable background=new StateListDrawable();
        // The focused entry must come before the empty-state catch-all, because StateListDrawable
        // uses the first matching entry; in the other order the 2dp accent border would never
        // show.
        background.addState(new int[]{android.R.attr.state_focused},roundedShape(this,c.getColor(R.color.ui_surface),14,2,c.getColor(R.color.ui_accent),16));
        background.addState(new int[]{},roundedShape(this, c.getColor( R.color.ui_surface),14,1,c.getColor( R.color.ui_border_2),16));
        field.setBackground(background);
        return field;
    }

    public final ImageView createAppIcon(int sizeDp) {
        Context c = this.activity;
        ImageView image = new ImageView(c);
        int[] colors = {c.getColor( R.color.ui_tile_1), c.getColor(R.color.ui_tile_2)};
        GradientDrawable tile =new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        float f = (float) sizeDp;
        // Corner radius is 30% of sizeDp, e.g. 48 gives dp(14.4f); sizeDp sets nothing else, so
        // the caller has to size the view.
        tile.setCornerRadius(dp( ( f * 0.3f)));
        image.setBackground(tile);
        image.setImageResource(R.drawable.ic_launcher_foreground);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Value 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers skip this icon.
        image.setImportantForAccessibility(2);
        return image;
    }
    public final Button createHeroButton(String text, HeroStyle style, Supplier onClick){
        int textColor;
        // Only ordinals 0 to 2 are handled; any other HeroStyle throws AppRuntimeException before
        // a button is built.
        switch (style.ordinal()) {
            case 0: textColor = R.color.ui_accent_text; break;
            case 1: textColor = R.color.ui_text_2; break;
            case 2: textColor = R.color.ui_on_accent; break;
            default:
                throw new AppRuntimeException();
        }

        Button button=createButton(text, textColor, onClick);
        button.setTextSize(2, 20.0f);
        button.setTypeface(Typeface.create(Typeface.DEFAULT, 700, false));
        Context c=this.activity;
        // Defaults 12 leaves bit 0x10 clear, so the mask is an oval like every hero background
        // below.
        GradientDrawable mask = roundedShape(this, -16777216, 0,0,0, 12);
        Drawable drawable ;

        switch (style.ordinal()) {
            case 0:{
                drawable = createShape( c.getColor(R.color.ui_surface),0, 3, c.getColor( R.color.ui_accent), true);
                break;
            }
            default:
                throw new AppRuntimeException();
            case 1:{
                drawable = createShape( c.getColor(R.color.ui_surface_2),0, 3, c.getColor( R.color.ui_border_2), true);
                break;
            }
            case 2:{
                int fillColor=c.getColor(R.color.ui_accent_soft),pulseColor=c.getColor( R.color.ui_accent);
                GradientDrawable outer=roundedShape(this,fillColor,0,0,0,12);
                GradientDrawable inner=roundedShape(this,pulseColor,0,0,0,12);
                LayerDrawable layers=new LayerDrawable(new GradientDrawable[]{outer,inner});
                // Inner layer is inset so the outer layer shows as a ring.
                int ringInset = dp(14);
                // Layer 1 is inner, so a 14dp band of the outer fill shows on every side.
                layers.setLayerInset(1, ringInset, ringInset, ringInset, ringInset);
                drawable=layers;
                break;
            }
        }

        Drawable ripple =rippleOf(drawable,mask,c.getColor(textColor));
        button.setBackground(ripple);
        return button;
    }

    public final LinearLayout buttonRow(Button left, Button right){
        LinearLayout row = new LinearLayout(activity);
        Button bListe=left;
        Button bLine=right;

        // The second button may be null (a row with one button), and nulls are left out.
        ArrayList items = ListUtil.listOfNotNull(new Button[]{bListe,bLine});
        int index  = 0;
        int listSize = items.size();
        while (index < listSize) {
            Object element = items.get(index);
            index++;
            Button button =  (Button) element;
            int sideGap = dp(8.0f);
            int vertical = button.getPaddingTop();
            int rowGap = dp(8.0f);
            // Replaces createButton's 20dp side padding with 8dp while keeping the vertical
            // padding.
            button.setPadding(sideGap, vertical, rowGap, button.getPaddingBottom());
            // Width 0 with weight 1 gives each button an equal share of the row; -2 is
            // WRAP_CONTENT height.
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0f);
            // Compared by identity with left, so when left is null the single right button also
            // gets the 12dp start margin.
            if (button != bListe){
                params.setMarginStart(dp(12.0f));
            }
            row.addView((View) button, params);
        }
        return row;
    }
    public final TextView createChip(String text, boolean selected) {
        Context c = this.activity;
        int textColor = selected ? R.color.ui_accent_soft_text : R.color.ui_text_2;
        TextView chip = createTextView(text, TextStyle.LABEL, true,textColor);
        // GradientDrawable limits the corner radius to half the view's size, so 999dp gives fully
        // rounded ends.
        chip.setBackground(roundedShape(this, c.getColor( selected ? R.color.ui_accent_soft : R.color.ui_surface_2), 999, 0, 0, 28));
        int padH = dp(16.0f);
        int padV = dp( 8);
        chip.setPadding(padH, padV, padH, padV);
        return chip;
    }
    public final GradientDrawable createShape(int fillColor, int cornerDp, int strokeDp,
                                              int strokeColor, boolean circle) {
        GradientDrawable shape = new GradientDrawable();
        // An oval ignores cornerDp, and a strokeDp of 0 or less means no border is drawn.
        if (circle){
            shape.setShape(GradientDrawable.OVAL);
        }else{
            shape.setCornerRadius( dp( cornerDp));
        }
        shape.setColor( fillColor);
        if (strokeDp > 0){
            shape.setStroke(dp(strokeDp), strokeColor);
        }
        return shape;
    }

    public final View createSpacer() {
        View spacer =new View(activity);
        // Width 1px, height 0, weight 1: inside a LinearLayout the spacer takes the leftover space
        // along the layout's axis.
        spacer.setLayoutParams( new LinearLayout.LayoutParams(1, 0, 1f));
        return spacer;
    }

    public final TextView createTextView(CharSequence text, TextStyle style, boolean center, int colorRes) {
        Context c=activity;
        TextView view = new TextView(c);
        view.setText(text);
        view.setSaveEnabled(false);
        // The one-argument setTextSize reads style.size as sp.
        view.setTextSize(style.size);
        view.setTypeface(Typeface.create(style == TextStyle.CODE ? Typeface.MONOSPACE : Typeface.DEFAULT, style.weight, false));
        view.setTextColor(c.getColor( colorRes));
        // Sizes of 20 and up get the tighter 1.15 multiplier; e.g. size 16 gets 1.3.
        view.setLineSpacing(0.0f, ((double) style.size) >= 20.0d ? 1.15f : 1.3f);
        if (style == TextStyle.DISPLAY || style == TextStyle.TITLE) {
            view.setLetterSpacing( -0.02f);
        }
        if (center) {
            // Gravity 1 is CENTER_HORIZONTAL, so centering is horizontal only.
            view.setGravity(1);
        }
        return view;
    }
}
