package utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts coloured by type. The types are ints because the server sends them too (a "message"
 * array of [text, type]); an unknown type gets the default style.
 */
public class Toaster {
    public static final int DEFAULT_STYLE = 0;
    public static final int SUCCESS = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;

    /**
     * Built with makeText, so the toast keeps its text, then given a rounded coloured view. A null
     * text shows as "".
     */
    @SuppressWarnings("deprecation")
    public static Toast make(Context context, CharSequence text, int duration, int type) {
        CharSequence message = text == null ? "" : text;
        Toast toast = Toast.makeText(context, message, duration);

        int color;
        switch (type) {
            case SUCCESS:
                color = Color.parseColor("#2E7D32");
                break;
            case WARNING:
                color = Color.parseColor("#EF6C00");
                break;
            case ERROR:
                color = Color.parseColor("#C62828");
                break;
            default:
                color = Color.parseColor("#323232");
                break;
        }

        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(24 * density);

        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setGravity(Gravity.CENTER);
        view.setBackground(background);
        view.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));
        toast.setView(view);
        return toast;
    }
}
