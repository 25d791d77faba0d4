/*
 * Zero-argument task with two jobs, picked by kind. Kind 0 reports the updater's
 * downloadCancelled flag, and DownloadTask hands it to UpdateHelper.downloadFile. Any other kind scans updatesDir and
 * deletes each file whose name does not match the beta/release APK pattern, or whose version code
 * is not above 6.
 */
package app.bridge;

import java.io.File;

import app.update.ShellUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ApkCleanupTask implements Function0 {
    public final int kind;
    public final UpdateInstaller updater;

    public ApkCleanupTask(UpdateInstaller updateInstaller, int kind) {
        this.kind = kind;
        this.updater = updateInstaller;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // The flag is read on every call, so a value set by CancelDialogListener while a
                // download runs is seen.
                return Boolean.valueOf(this.updater.downloadCancelled);
            default:
                // listFiles returns null when the directory is missing or cannot be read; nothing
                // is deleted then.
                File[] listFiles = this.updater.updatesDir.listFiles();
                if (listFiles != null) {
                    for (File file : listFiles) {
                        // Group 2 holds the version digits. A name outside this pattern leaves
                        // versionCode null, so the file is deleted.
                        kotlin.text.MatchResult match = new kotlin.text.Regex("^peltezo-(beta|release)-([0-9]+)\\.apk$").find(file.getName(), 0);
                        Long versionCode = null;
                        if (match != null) {
                            String digits = match.getGroupValues().get(2);
                            if (digits != null) {
                                ShellUtils.checkRadix(10);
                                int length = digits.length();
                                // overflow-checked parse that accumulates the value as a negative number
                                parse:
                                if (length != 0) {
                                    int i = 0;
                                    char firstChar = digits.charAt(0);
                                    boolean negative = true;
                                    // limit is the most negative value allowed: -Long.MAX_VALUE
                                    // with no sign or a plus sign, Long.MIN_VALUE after a minus
                                    // sign. Digits are subtracted, so the magnitude of
                                    // Long.MIN_VALUE still fits.
                                    long limit = -Long.MAX_VALUE;
                                    if (firstChar < '0') {
                                        // A sign character on its own is not a number.
                                        if (length == 1) {
                                            break parse;
                                        }
                                        if (firstChar == '+') {
                                            negative = false;
                                        } else if (firstChar == '-') {
                                            limit = Long.MIN_VALUE;
                                        } else {
                                            break parse;
                                        }
                                        i = 1;
                                    } else {
                                        negative = false;
                                    }
                                    long result = 0L;
                                    // A coarse first bound. Once result drops below it, the bound
                                    // is tightened to limit / 10, and dropping below that as well
                                    // means multiplying by 10 would pass the limit.
                                    long limitBeforeMul = -256204778801521550L;
                                    while (i < length) {
                                        int digit = Character.digit(digits.charAt(i), 10);
                                        if (digit < 0) {
                                            break parse;
                                        }
                                        if (result < limitBeforeMul) {
                                            if (limitBeforeMul != -256204778801521550L) {
                                                break parse;
                                            }
                                            limitBeforeMul = limit / 10;
                                            if (result < limitBeforeMul) {
                                                break parse;
                                            }
                                        }
                                        long scaled = result * 10;
                                        long digitValue = digit;
                                        // After the multiply, subtracting the digit must not go
                                        // below limit; this rejects a value one digit past the
                                        // range.
                                        if (scaled < limit + digitValue) {
                                            break parse;
                                        }
                                        result = scaled - digitValue;
                                        i++;
                                    }
                                    // Trace for 7: there is no sign, so negative is false and
                                    // limit is -Long.MAX_VALUE. The single digit gives result -7,
                                    // and the sign flip returns 7. Any parse failure leaves
                                    // versionCode null.
                                    versionCode = negative ? result : -result;
                                }
                            }
                        }
                        // remove downloads that are unrecognised or not newer than this build
                        if (versionCode == null || versionCode.longValue() <= 6) {
                            // A version-7 release file is kept. A version-6 beta file, and a
                            // 20-digit version that overflows, are deleted.
                            file.delete();
                        }
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
