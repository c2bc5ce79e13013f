/*
 * Stand-in for the JitPack library com.mukesh:otpview (not served here), compiled with the app.
 * A small working PIN entry: the text is kept in the EditText and drawn as one cell per
 * character, with the members StartupActivity and PinValidationCallback call.
 */
package com.mukesh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * PIN/OTP input drawn as itemCount cells. The real text stays in the EditText; only the drawing
 * masks it. A password inputType (e.g. numberPassword) starts masked with "●".
 */
public class OtpView extends AppCompatEditText {
    /**
     * Told once the text length reaches the item count.
     */
    public interface OnOtpCompletionListener {
        void onOtpCompleted(String otp);
    }

    private int itemCount = 4;
    private String maskingChar;
    private Drawable itemBackground;
    private OnOtpCompletionListener completionListener;
    private final int cellSize;
    private final int cellGap;
    private final Rect cell = new Rect();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        cellSize = Math.round(44 * density);
        cellGap = Math.round(8 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setColor(0xFF9E9E9E);
        int variation = getInputType() & InputType.TYPE_MASK_VARIATION;
        if (variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            maskingChar = "●";
        }
        // The cells are the whole look: no EditText underline, no cursor.
        setBackground(null);
        setCursorVisible(false);
        setItemCount(itemCount);
    }

    /**
     * Sets the number of cells and limits the text to that many characters.
     */
    public void setItemCount(int count) {
        itemCount = Math.max(1, count);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(itemCount)});
        requestLayout();
        invalidate();
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        completionListener = listener;
    }

    /**
     * null draws the characters themselves; otherwise each one is drawn as this string.
     */
    public void setMaskingChar(String mask) {
        maskingChar = mask;
        invalidate();
    }

    /**
     * Drawn behind every cell; null draws a plain grey outline.
     */
    public void setItemBackground(Drawable background) {
        itemBackground = background;
        invalidate();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Called from the TextView constructor too, before this class's fields are set.
        if (completionListener != null && text != null && lengthAfter > lengthBefore
                && text.length() == itemCount) {
            completionListener.onOtpCompleted(text.toString());
        }
        invalidate();
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Typing always appends: keep the cursor at the end.
        if (getText() != null && (selStart != getText().length() || selEnd != getText().length())) {
            setSelection(getText().length());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight() + itemCount * cellSize + (itemCount - 1) * cellGap;
        int height = getPaddingTop() + getPaddingBottom() + cellSize;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CharSequence text = getText();
        int length = text == null ? 0 : text.length();
        textPaint.setColor(getCurrentTextColor());
        textPaint.setTextSize(getTextSize());
        float baselineShift = (textPaint.descent() + textPaint.ascent()) / 2f;
        for (int i = 0; i < itemCount; i++) {
            int left = getPaddingLeft() + i * (cellSize + cellGap);
            cell.set(left, getPaddingTop(), left + cellSize, getPaddingTop() + cellSize);
            if (itemBackground != null) {
                itemBackground.setBounds(cell);
                itemBackground.draw(canvas);
            } else {
                canvas.drawRect(cell, linePaint);
            }
            if (i < length) {
                String shown = maskingChar != null ? maskingChar : String.valueOf(text.charAt(i));
                canvas.drawText(shown, cell.exactCenterX(), cell.exactCenterY() - baselineShift, textPaint);
            }
        }
    }
}
