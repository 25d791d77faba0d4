/*
 * The shortcut saver UpdateHelper.getShortcutSaver falls back to when no optional saver
 * implementation can be loaded; it keeps no shortcuts.
 */
package update;

/** 不保存任何快捷方式的默认实现。 */
public class ShortcutSaver {
}
