/*
 * Robolectric's part of APK signature checking: Android reads the signed APK's content through
 * MemoryMappedFileDataSource, which builds a java.nio.DirectByteBuffer with a constructor the JVM's
 * class does not offer. This shadow reads the same range of the same file descriptor into a heap
 * buffer and hands it to the digester, so PackageManager.getPackageArchiveInfo checks v2/v3
 * signatures for real. RealSigningInfo lets SigningInfo run its own code, so the signers parsed
 * from an APK are read back instead of the ones Robolectric's default shadow keeps.
 */
package cc.peltezo.app;

import android.content.pm.SigningInfo;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class MappedApkSource {

    @RealObject Object realObject;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws Throwable {
        FileDescriptor fd = ReflectionHelpers.getField(realObject, "mFd");
        long start = (long) ReflectionHelpers.getField(realObject, "mFilePosition") + offset;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // the channel is not closed: the descriptor belongs to the caller
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, start + buffer.position()) < 0) throw new IOException("short read");
        }
        buffer.flip();
        Method consume = Class.forName("android.util.apk.DataDigester", false, realObject.getClass().getClassLoader())
                .getMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        try {
            consume.invoke(digester, buffer);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    @Implements(SigningInfo.class)
    public static class RealSigningInfo {}
}
