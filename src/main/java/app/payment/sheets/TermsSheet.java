/*
 * Shows the service's terms page in a WebView inside a non-cancelable bottom sheet, and reports
 * accept or decline through a TermsListener. The accept button stays disabled until the page
 * finishes loading, and link taps inside the page are not followed. In read-only mode the action
 * row is hidden, so the sheet only displays the terms. setCallback must have been called before
 * either button is tapped.
 */
package app.payment.sheets;

import core.AppSession;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.R;

public class TermsSheet extends BottomSheetDialog {
    Activity activity;
    boolean readOnly;
    WebView webView;
    TermsListener listener;

    View contentView;

    public interface TermsListener {
        void onAccept();
        void onDecline();
    }

    public TermsSheet(Activity activity, boolean readOnly) {
        super(activity);
        this.activity = activity;
        this.readOnly = readOnly;
        setUp();
    }

    private void setUp() {
        contentView = View.inflate(activity, R.layout.dialog_terms, null);

        contentView
                .findViewById(R.id.btn_accept)
                .setEnabled(false);

        webView = contentView.findViewById(R.id.wv_terms);
        // Returning true stops the WebView from navigating, so the sheet stays on the terms page
        // when a link is tapped.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Accept becomes available only after a page load completes.
                contentView.findViewById(R.id.btn_accept).setEnabled(true);
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A load error hides the WebView but leaves the action row in place.
                webView.setVisibility(View.GONE);
            }
        });

        // The session configures the WebView before the URL is loaded, so its settings apply to
        // the terms page.
        AppSession.getInstance(activity).setupWebView(activity, webView, null);

        // Both modes load the "tos" URL; read-only mode also hides the action row.
        if (readOnly) {
            contentView.findViewById(R.id.v_actions).setVisibility(View.GONE);

            // With the action row gone, the padding around the WebView is removed as well.
            webView.setPadding(0, 0, 0, 0);
        }
        webView.loadUrl(AppSession.getInstance(activity).getUrl("tos"));

        super.setContentView(contentView);
        super.setCancelable(false);
        super.setOnShowListener(dialog -> {
            // The listener is read at tap time, so setCallback must have been called by then. The
            // sheet is dismissed before the callback runs.
            contentView.findViewById(R.id.btn_reject).setOnClickListener(v -> {
                dialog.dismiss();
                listener.onDecline();
            });

            contentView.findViewById(R.id.btn_accept).setOnClickListener(v -> {
                dialog.dismiss();
                listener.onAccept();
            });

            BottomSheetDialog instance = (BottomSheetDialog) dialog;

            Window window = instance.getWindow();
            if (window != null) {
                // Clearing the dim flag keeps the screen behind the sheet undimmed.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }

            FrameLayout bottomSheet = instance.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                // The peek height is set to the content height, so the sheet opens showing all of
                // its content.
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(contentView.getHeight());
            }
        });
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Returns this, so it can be chained directly after the constructor.
     */
    public TermsSheet setCallback(TermsListener listener) {
        this.listener = listener;
        return this;
    }
}
