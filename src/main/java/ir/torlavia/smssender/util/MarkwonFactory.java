package ir.torlavia.smssender.util;

import android.content.Context;

import io.noties.markwon.Markwon;

/**
 * Renders the Markdown texts of the raw resources (privacy policy, disclaimer).
 */
public final class MarkwonFactory {

    private MarkwonFactory() {}

    public static Markwon create(Context context) {
        return Markwon.create(context);
    }
}
