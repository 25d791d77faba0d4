/*
 * Stand-in for AndroidX's androidx.core.graphics.drawable.IconCompat: the icon types the app uses
 * (1 bitmap, 2 resource, 4 uri, 5 adaptive bitmap, 6 adaptive uri), the data in mObj1.
 */
package androidx.core.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

public final class IconCompat {
    public int mType;
    public Object mObj1;
    public int mInt1;

    public IconCompat(int type) {
        mType = type;
    }

    /** A resource icon; the data is the package that holds the resource. */
    public static IconCompat createWithResource(Context context, int resId) {
        IconCompat icon = new IconCompat(2);
        icon.mObj1 = context.getResources().getResourcePackageName(resId);
        icon.mInt1 = resId;
        return icon;
    }

    public InputStream getUriInputStream(Context context) {
        try {
            return context.getContentResolver().openInputStream(Uri.parse((String) mObj1));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public Icon toIcon(Context context) {
        switch (mType) {
            case 1: return Icon.createWithBitmap((Bitmap) mObj1);
            case 5: return Icon.createWithAdaptiveBitmap((Bitmap) mObj1);
            case 2: return Icon.createWithResource((String) mObj1, mInt1);
            default: return Icon.createWithContentUri((String) mObj1);
        }
    }
}
