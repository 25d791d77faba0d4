package app.bridge;

import java.util.Locale;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

/** 文件名与 MIME 清洗工具。 */
public abstract class FileUtils {

  /**
   * 标准化 MIME:去掉 {@code ;} 之后的参数、去首尾空白、转小写,并校验 {@code type/subtype} 形状。
   * 缺失或格式不对时返回 {@code application/octet-stream}。
   */
  public static String normalizeMimeType(String mime) {
    String original = mime != null ? mime : "";
    int semi = original.indexOf(';');
    String withoutParams = semi == -1 ? original : original.substring(0, semi);
    String normalized =
        trim(withoutParams, c -> Character.isWhitespace(c) || Character.isSpaceChar(c))
            .toLowerCase(Locale.ROOT);
    var mimePattern = Pattern.compile("^[a-z0-9][a-z0-9.+-]*/[a-z0-9][a-z0-9.+-]*$");
    return !mimePattern.matcher(normalized).matches() ? "application/octet-stream" : normalized;
  }

  /** 控制字符与 Windows 文件名中的非法字符。 */
  public static final Pattern INVALID_FILENAME_CHARS =
      Pattern.compile("[\\u0000-\\u001f\\u007f<>:\"|?*\\\\/]");

  /**
   * 文件名清洗:只取最后一段路径,非法字符换成 {@code _},去掉首尾空白及点号/空格;空名返回
   * {@code download}。超过 120 个字符时截断主干,不超过 16 个字符的扩展名保留。
   */
  public static String sanitizeFileName(String name) {
    String base = name != null ? name : "";
    String unix = base.replace('\\', '/');
    int slash = unix.lastIndexOf('/');
    String lastSegment = slash == -1 ? unix : unix.substring(slash + 1);
    String replaced = INVALID_FILENAME_CHARS.matcher(lastSegment).replaceAll("_");
    String trimmed = trim(replaced, c -> Character.isWhitespace(c) || Character.isSpaceChar(c));
    String cleaned = trim(trimmed, c -> c == '.' || c == ' ');
    if (cleaned.length() == 0) return "download";
    if (cleaned.length() <= 120) return cleaned;
    int dot = cleaned.lastIndexOf('.');
    String ext = dot > 0 && cleaned.length() - dot <= 16 ? cleaned.substring(dot) : "";
    String stem = cleaned.substring(0, 120 - ext.length());
    return stem + ext;
  }

  /** 去掉首尾满足 {@code strip} 的字符。 */
  private static String trim(String s, IntPredicate strip) {
    int start = 0;
    int end = s.length();
    while (start < end && strip.test(s.charAt(start))) start++;
    while (end > start && strip.test(s.charAt(end - 1))) end--;
    return s.substring(start, end);
  }
}
