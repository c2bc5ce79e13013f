package app.payment.sheets;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.c_2;

import com.w38s.R;

import g.a_2;

/**
 * Builder fixed to the ThemeOverlay_MaterialAlertDialog style. Each override casts the superclass
 * result to this type so chained calls keep the subclass. The cast holds only while the superclass
 * returns this same builder.
 */
public class AppAlertDialogBuilder extends c2.b_2 {
    public AppAlertDialogBuilder(Context context) {
        super(context, R.style.ThemeOverlay_MaterialAlertDialog);
    }

    @Override
    public AppAlertDialogBuilder c(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        return (AppAlertDialogBuilder) super.c(adapter, listener);
    }

    /**
     * This is the same call that a() makes with ic_info_toast on every build.
     */
    public AppAlertDialogBuilder setIconDrawable(Drawable icon) {
        return (AppAlertDialogBuilder) super.A(icon);
    }

    @Override
    public AppAlertDialogBuilder d(boolean cancelable) {
        return (AppAlertDialogBuilder) super.d(cancelable);
    }

    @Override
    public AppAlertDialogBuilder e(View customView) {
        return (AppAlertDialogBuilder) super.e(customView);
    }

    @Override
    public AppAlertDialogBuilder f(Drawable icon) {
        return (AppAlertDialogBuilder) super.f(icon);
    }

    @Override
    public AppAlertDialogBuilder g(CharSequence[] items, DialogInterface.OnClickListener listener) {
        return (AppAlertDialogBuilder) super.g(items, listener);
    }

    @Override
    public AppAlertDialogBuilder h(CharSequence title) {
        return (AppAlertDialogBuilder) super.h(title);
    }

    @Override
    public AppAlertDialogBuilder i(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        return (AppAlertDialogBuilder) super.i(items, checkedItems, listener);
    }

    @Override
    public AppAlertDialogBuilder H(int messageId, DialogInterface.OnClickListener listener) {
        return (AppAlertDialogBuilder) super.H(messageId, listener);
    }

    @Override
    public AppAlertDialogBuilder k(CharSequence message, DialogInterface.OnClickListener listener) {
        return (AppAlertDialogBuilder) super.k(message, listener);
    }

    public AppAlertDialogBuilder setNeutralButton(int whichButton, DialogInterface.OnClickListener listener) {
        return (AppAlertDialogBuilder) super.J(whichButton, listener);
    }

    public AppAlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        return (AppAlertDialogBuilder) super.K(onDismissListener);
    }

    @Override
    public AppAlertDialogBuilder n(DialogInterface.OnKeyListener onKeyListener) {
        return (AppAlertDialogBuilder) super.n(onKeyListener);
    }

    @Override
    public AppAlertDialogBuilder M(int positiveButtonTextId, DialogInterface.OnClickListener listener) {
        return (AppAlertDialogBuilder) super.M(positiveButtonTextId, listener);
    }

    @Override
    public AppAlertDialogBuilder p(CharSequence positiveButtonText, DialogInterface.OnClickListener listener) {
        return (AppAlertDialogBuilder) super.p(positiveButtonText, listener);
    }

    @Override
    public AppAlertDialogBuilder q(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
        return (AppAlertDialogBuilder) super.q(adapter, checkedItem, listener);
    }

    @Override
    public AppAlertDialogBuilder r(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        return (AppAlertDialogBuilder) super.r(items, checkedItem, listener);
    }

    @Override
    public AppAlertDialogBuilder s(int titleId) {
        return (AppAlertDialogBuilder) super.s(titleId);
    }

    @Override
    public AppAlertDialogBuilder t(CharSequence title) {
        return (AppAlertDialogBuilder) super.t(title);
    }

    @Override
    public AppAlertDialogBuilder u(View customTitleView) {
        return (AppAlertDialogBuilder) super.u(customTitleView);
    }

    /**
     * Before building, a() always passes the ic_info_toast drawable through A, the call
     * setIconDrawable uses. This runs after any earlier setIconDrawable call.
     */
    @Override
    public c_2 a() {
        super.A(
                a_2.b(
                        b(),
                        R.drawable.ic_info_toast
                )
        );
        return super.a();
    }
}
