/*
 * Builds Material alert dialogs with a fixed theme overlay and returns this builder type from
 * every chained setter, so callers can mix its own methods into one chain without casting. Each
 * override passes its arguments unchanged to the parent setter and narrows the return type. The
 * only added behaviour is in create(), which sets one info icon on the builder and then lets the
 * parent build the AlertDialog.
 */
package app.payment.sheets;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.w38s.R;

public class AppAlertDialogBuilder extends MaterialAlertDialogBuilder {
    public AppAlertDialogBuilder(Context context) {
        // Passing the overlay style to the parent constructor applies it to every dialog this
        // builder creates, including its buttons and list rows.
        super(context, R.style.ThemeOverlay_MaterialAlertDialog);
    }

    @Override
    public AppAlertDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        // The parent setter returns this same builder object, so the downcast always succeeds and
        // the caller keeps the subclass type for the next call in the chain.
        return (AppAlertDialogBuilder) super.setAdapter(adapter, listener);
    }

    /**
     * This is the same call that create() makes with ic_info_toast on every build.
     */
    public AppAlertDialogBuilder setIconDrawable(Drawable icon) {
        return (AppAlertDialogBuilder) super.setIcon(icon);
    }

    @Override
    public AppAlertDialogBuilder setCancelable(boolean cancelable) {
        return (AppAlertDialogBuilder) super.setCancelable(cancelable);
    }

    @Override
    public AppAlertDialogBuilder setCustomTitle(View customView) {
        return (AppAlertDialogBuilder) super.setCustomTitle(customView);
    }

    @Override
    public AppAlertDialogBuilder setIcon(Drawable icon) {
        return (AppAlertDialogBuilder) super.setIcon(icon);
    }

    @Override
    public AppAlertDialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        return (AppAlertDialogBuilder) super.setItems(items, listener);
    }

    @Override
    public AppAlertDialogBuilder setMessage(CharSequence message) {
        return (AppAlertDialogBuilder) super.setMessage(message);
    }

    @Override
    public AppAlertDialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        return (AppAlertDialogBuilder) super.setMultiChoiceItems(items, checkedItems, listener);
    }

    @Override
    public AppAlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        return (AppAlertDialogBuilder) super.setNegativeButton(textId, listener);
    }

    @Override
    public AppAlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return (AppAlertDialogBuilder) super.setNegativeButton(text, listener);
    }

    /**
     * This overrides the parent method even without the annotation, because the signature matches,
     * so the covariant return still applies.
     */
    public AppAlertDialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        return (AppAlertDialogBuilder) super.setNeutralButton(textId, listener);
    }

    /**
     * Like setNeutralButton, this overrides the parent method even without the annotation and
     * returns the subclass type.
     */
    public AppAlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        return (AppAlertDialogBuilder) super.setOnDismissListener(onDismissListener);
    }

    @Override
    public AppAlertDialogBuilder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        return (AppAlertDialogBuilder) super.setOnKeyListener(onKeyListener);
    }

    @Override
    public AppAlertDialogBuilder setPositiveButton(int positiveButtonTextId, DialogInterface.OnClickListener listener) {
        return (AppAlertDialogBuilder) super.setPositiveButton(positiveButtonTextId, listener);
    }

    @Override
    public AppAlertDialogBuilder setPositiveButton(CharSequence positiveButtonText, DialogInterface.OnClickListener listener) {
        return (AppAlertDialogBuilder) super.setPositiveButton(positiveButtonText, listener);
    }

    @Override
    public AppAlertDialogBuilder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
        return (AppAlertDialogBuilder) super.setSingleChoiceItems(adapter, checkedItem, listener);
    }

    @Override
    public AppAlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        return (AppAlertDialogBuilder) super.setSingleChoiceItems(items, checkedItem, listener);
    }

    @Override
    public AppAlertDialogBuilder setTitle(int titleId) {
        return (AppAlertDialogBuilder) super.setTitle(titleId);
    }

    @Override
    public AppAlertDialogBuilder setTitle(CharSequence title) {
        return (AppAlertDialogBuilder) super.setTitle(title);
    }

    @Override
    public AppAlertDialogBuilder setView(View view) {
        return (AppAlertDialogBuilder) super.setView(view);
    }

    /**
     * Before building, create() always passes the ic_info_toast drawable through setIcon, the call
     * setIconDrawable uses. This runs after any earlier setIconDrawable call.
     */
    @Override
    public AlertDialog create() {
        // getContext() returns the builder's themed context, so the drawable resolves against the
        // theme overlay given in the constructor.
        super.setIcon(
                AppCompatResources.getDrawable(
                        getContext(),
                        R.drawable.ic_info_toast
                )
        );
        // The parent builds the AlertDialog from every option set so far, including the icon set
        // just above.
        return super.create();
    }
}
