/*
 * Completes an image load for the transaction details screen. On failure it dismisses progress and
 * shows the error's message. On success it copies the bitmap now shown in preview into the
 * zoomable image view and opens a dialog around it. Confirming stores the request's path as the
 * activity's selected image and applies it; cancelling does nothing.
 */
package com.w38s;

import callbacks.LoadCallback;

import models.ImageLoader;

import app.payment.sheets.AppAlertDialogBuilder;

import dialogs.ProgressDialog;

import ui.Messages;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

class ImageLoadCallback implements LoadCallback {

    final TransactionDetailsActivity activity;
    final ProgressDialog progress;
    final SubsamplingScaleImageView imageView;
    final ImageView preview;
    final ImageLoader.Request request;

    ImageLoadCallback(TransactionDetailsActivity activity, ProgressDialog progress,
            SubsamplingScaleImageView imageView, ImageView preview,
            ImageLoader.Request request) {
        this.activity = activity;
        this.progress = progress;
        this.imageView = imageView;
        this.preview = preview;
        this.request = request;
    }

    @Override
    public void onError(Exception error) {
        progress.dismiss();
        Messages.show(activity.context, error.getMessage(), false);
    }

    @Override
    public void onSuccess() {
        progress.dismiss();
        // Reads the bitmap the load placed in preview; the cast requires preview's drawable to be
        // a BitmapDrawable.
        imageView.setImage(ImageSource.bitmap(((BitmapDrawable) preview.getDrawable()).getBitmap()));
        new AppAlertDialogBuilder(activity.context)
                .setView(imageView)
                .setCancelable(true)
                .setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                    // The path is assigned first, so applySelectedImage sees the new selection.
                    activity.selectedImage = request.path;
                    activity.applySelectedImage();
                })
                .setNegativeButton(R.string.cancel, (dialog, i) -> {

                }).show();
    }
}
