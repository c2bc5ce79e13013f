/*
 * Shows a non-cancelable bottom sheet containing a verification message that the user must send
 * from their own phone, either through a WhatsApp link, the SMS composer, or by copying the text.
 * The OK button stays disabled while a countdown of OtpData.timeoutMinutes runs, displaying the
 * remaining mm:ss, and becomes usable only when the countdown ends. The caller fills an OtpData
 * instance, and show() reads it to build the content view each time the sheet is shown.
 */
package app.payment.sheets;

import utils.Toaster;
import core.AppSession;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.w38s.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class OtpSheet extends BottomSheetDialog {
    public OtpSheet(Activity activity, OtpData data) {
        super(activity);
        this.activity = activity;
        this.data = data;

        // Back and outside taps are disabled, so the user can close the sheet only with OK, once
        // the countdown has finished.
        super.setCancelable(false);
    }

    Activity activity;
    OtpData data;

    /**
     * header and note default to empty strings. method has no default and show() calls
     * equalsIgnoreCase on it, so it must be set first. message and phone are read when the icons
     * are tapped.
     */
    public static class OtpData {
        public int type;
        public String method, header = "", note = "", message, phone;
        public int timeoutMinutes = 2;
    }

    @Override
    public void show() {
        final View contentView = View.inflate(activity, R.layout.dialog_otp, null);

        final TextView titleLb = contentView.findViewById(R.id.label_1);
        titleLb.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        titleLb.setText(R.string.text_45);

        final TextView headerLb = contentView.findViewById(R.id.label_header);
        headerLb.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(data.header, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(data.header));

        final TextView messageLb = contentView.findViewById(R.id.label_2);
        messageLb.setText(data.message);

        // The note row is hidden when note is empty; otherwise its text is rendered as HTML.
        if (!data.note.isEmpty()) {
            final TextView noteLb = contentView.findViewById(R.id.label_4);
            noteLb.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(data.note, Html.FROM_HTML_MODE_LEGACY)
                    : Html.fromHtml(data.note));
        } else {
            contentView.findViewById(R.id.label_4).setVisibility(View.GONE);
        }

        final View methodIcon = contentView.findViewById(R.id.image_2);
        // For WhatsApp, a tap acts only when type is 0; other types make the icon do nothing. The
        // link drops "+" from the phone number and URL-encodes the message, so "+123" becomes
        // wa.me/123.
        if (data.method.equalsIgnoreCase("whatsapp")) {
            methodIcon.setOnClickListener(view -> {
                if (data.type == 0) {
                    try {
                        AppSession.getInstance(activity).openUrl(
                                "https://wa.me/" + data.phone.replace("+", "") + "?text=" + URLEncoder.encode(data.message, "UTF-8")
                        );
                    } catch (UnsupportedEncodingException ignored) {
                        Toaster.make(activity, "Tidak dapat mengirim pesan!", Toast.LENGTH_SHORT, Toaster.ERROR).show();
                    }
                }
            });
        } else {
            // Any method other than WhatsApp opens the SMS composer, prefilled with the phone
            // number and the message.
            methodIcon.setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setType("vnd.android-dir/mms-sms");
                intent.putExtra("address", data.phone);
                intent.putExtra("sms_body", data.message);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            });
        }

        final View btnCopy = contentView.findViewById(R.id.btn_copy);
        btnCopy.setOnClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager)
                    activity.getSystemService(Activity.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(activity.getString(R.string.text_45), data.message);
                clipboard.setPrimaryClip(clip);
                // The toast text is the text_13 template with its {STR} placeholder replaced by
                // text_27.
                Toast.makeText(activity, activity.getString(R.string.text_13).replace("{STR}", activity.getString(R.string.text_27)), Toast.LENGTH_SHORT).show();
            }
        });

        final MaterialButton btnOk = contentView.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(view -> dismiss());
        // The button stays disabled until the timer's onFinish runs.
        btnOk.setEnabled(false);

        // The duration is timeoutMinutes in milliseconds; the default 2 gives 120000, ticking once
        // a second.
        final CountDownTimer timer = new CountDownTimer(
                TimeUnit.MINUTES.toMillis(data.timeoutMinutes),
                1000L
        ) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Minutes are taken modulo an hour and seconds modulo a minute. For example, 95000
                // ms gives 1 minute and 95 - 60 = 35 seconds, shown as "01:35".
                final String clock = String.format(Locale.getDefault(), "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                btnOk.setText(String.format("%s (%s)", activity.getString(R.string.text_12), clock));
            }

            @Override
            public void onFinish() {
                // Restores the plain label without the clock and enables the button.
                btnOk.setText(R.string.text_12);
                btnOk.setEnabled(true);
            }
        };

        timer.start();

        // The content view is inflated again on each show(), and the countdown restarts at the
        // same time.
        super.setContentView(contentView);
        super.show();
    }
}
