/*
 * Reacts to SplashImageLoader's outcome and always ends by replacing StartupActivity with
 * HomeActivity in a cleared task. With no usable image it navigates at once. With a loaded bitmap
 * it fades the image in over 300 ms, hides the other layouts, and navigates after the configured
 * timeout.
 */
package com.w38s;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

class SplashCallback implements StartupActivity.SplashListener {
    final StartupActivity activity;

    SplashCallback(StartupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSkip() {
        activity.finish();
        activity.startActivity(
                new Intent(activity.context, HomeActivity.class)
                        .putExtra("startup", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
        );
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, int timeout, long expired) {
        activity.splashImage.setImageBitmap(bitmap);
        // Only the splash layout stays visible; the progress bar and PIN layout are hidden.
        activity.splashLayout.setBackgroundColor(activity.getResources().getColor(R.color.form));
        activity.splashLayout.setVisibility(View.VISIBLE);
        activity.splashImage.animate().setDuration(300).alpha(1.f).start();
        activity.progressBar.setVisibility(View.GONE);
        activity.otpLayout.setVisibility(View.GONE);
        // The timeout is in seconds, so a timeout of 3 becomes 3 * 1000 = 3000 ms. A timeout of 0
        // navigates on the next loop turn.
        new Handler().postDelayed(
                () -> {
                    activity.finish();
                    activity.startActivity(
                            new Intent(activity.context, HomeActivity.class)
                                    .putExtra("startup", true)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    );
                },
                timeout * 1000L
        );
    }
}
