/*
 * One dynamic launcher shortcut: the context that publishes it, its id, labels, icon and the
 * intents it starts. MainActivity fills the fields and UpdateHelper.pushShortcut publishes the
 * ShortcutInfo built by toShortcutInfo.
 */
package update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.text.TextUtils;

import androidx.core.graphics.drawable.IconCompat;

/** 动态快捷方式的描述。 */
public final class ShortcutBuilder {
    public Context context;
    public String id;
    public CharSequence label;
    public CharSequence longLabel;
    /** May be null; UpdateHelper swaps uri icons for bitmaps on older launchers. */
    public IconCompat icon;
    /** The last intent is the one the launcher starts; earlier ones form the back stack. */
    public Intent[] intents;

    public ShortcutInfo toShortcutInfo() {
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, id)
                .setShortLabel(label)
                .setIntents(intents);
        if (!TextUtils.isEmpty(longLabel)) builder.setLongLabel(longLabel);
        if (icon != null) builder.setIcon(icon.toIcon(context));
        return builder.build();
    }
}
