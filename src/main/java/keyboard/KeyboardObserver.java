package keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Tells when the soft keyboard opens or closes, judged from how much of the window it covers.
 */
public class KeyboardObserver {

    public interface Listener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * The keyboard counts as visible when the visible frame is more than 15% shorter than the root
     * view. Only changes are reported, starting from hidden.
     */
    public static void observe(Activity activity, Listener listener) {
        View content = activity.findViewById(android.R.id.content);
        boolean[] visible = {false};

        content.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect frame = new Rect();
            content.getWindowVisibleDisplayFrame(frame);
            int rootHeight = content.getRootView().getHeight();
            boolean nowVisible = rootHeight - frame.height() > rootHeight * 0.15;

            if (nowVisible != visible[0]) {
                visible[0] = nowVisible;
                listener.onVisibilityChanged(nowVisible);
            }
        });
    }
}
