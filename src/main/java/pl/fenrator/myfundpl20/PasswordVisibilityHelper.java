/*
 * Adds an eye icon at the end of a password field and toggles between masked and plain text when
 * the icon is tapped. The touch listener acts only on a finger lift over the icon. It then swaps
 * the mask, the icon and the spoken announcement together.
 */
package pl.fenrator.myfundpl20;

import android.graphics.drawable.Drawable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.widget.EditText;

final class PasswordVisibilityHelper {
    private PasswordVisibilityHelper() {
    }

    static void attach(EditText editText) {
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_password_visibility, 0);
        editText.setOnTouchListener((v, event) -> {
            // Returning false for other events leaves normal editing touches to the field.
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            Drawable drawable = editText.getCompoundDrawablesRelative()[2];
            if (drawable == null) {
                return false;
            }
            // The icon takes the last icon-width pixels before the end padding; a lift to the left
            // of that belongs to the text.
            float drawableStart = editText.getWidth() - editText.getPaddingEnd() - drawable.getBounds().width();
            if (event.getX() < drawableStart) {
                return false;
            }
            // True when the text is masked now, meaning this tap reveals it.
            boolean visible = editText.getTransformationMethod() instanceof PasswordTransformationMethod;
            int selectionStart = editText.getSelectionStart();
            editText.setTransformationMethod(visible
                    ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            editText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, visible
                    ? R.drawable.ic_password_visibility_off
                    : R.drawable.ic_password_visibility, 0);
            // The earlier cursor position is put back, capped at the text length.
            if (selectionStart >= 0) {
                editText.setSelection(Math.min(selectionStart, editText.length()));
            }
            editText.announceForAccessibility(visible
                    ? AppLanguage.get(R.string.text_2f9551dee126)
                    : AppLanguage.get(R.string.text_35fe14176831));
            // Consuming the tap keeps it from also acting as a tap on the text.
            return true;
        });
    }
}
