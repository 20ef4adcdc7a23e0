package com.ixletra.os;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** View-tree lookups and waits for the tests and the start. */
final class Ui {
    static <T extends View> T find(View v, Class<T> type) { return find(v, type, t -> true); }

    /** The first shown view of this type that matches, depth first. */
    static <T extends View> T find(View v, Class<T> type, Predicate<T> match) {
        if (type.isInstance(v) && v.isShown() && match.test(type.cast(v))) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type, match);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The shown TextView (or button, or field by its hint) with exactly this text. */
    static TextView text(View v, String text) {
        return find(v, TextView.class, t -> text.equals(t.getText().toString()) || (t instanceof EditText
                && t.getHint() != null && text.equals(t.getHint().toString())));
    }

    static TextView text(Activity a, String text) { return text(a.getWindow().getDecorView(), text); }

    static void click(Activity a, String text) { text(a, text).performClick(); }

    /** The shown TextView with this text in the latest alert dialog. */
    static TextView inDialog(String text) {
        return text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text);
    }

    /** The visible texts of the tree, one a line. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Runs the main looper until the condition holds, for replies that come from other threads. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
