/*
 * Static helpers for an Android app: a permission check that also consults the matching app op, an
 * MD5 digest of a file as lowercase hex, guards that throw standard exceptions on bad arguments or
 * state, a conversion of a 16-bit identifier into a Bluetooth Base UUID, and an input-connection
 * helper that fills a missing hint from an ancestor view. The methods share no state and need no
 * call order.
 */
package app.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.WithHint;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class MiscUtils {
    
    /**
     * Checks if a permission is granted and its app op allowed for the Application.
     * Returns 0 if granted, -1 if denied and -2 if denied by the app op.
     */
    public static int checkAppPermission(Context ctx, String permission) {
        int pid = android.os.Process.myPid();
        int uid = android.os.Process.myUid();
        String packageName = ctx.getPackageName();
        // A value of -1 is PERMISSION_DENIED, so this returns -1 at once; a granted permission
        // goes on to the app-op check.
        if (ctx.checkPermission(permission, pid, uid) == -1) {
            return -1;
        }
        int sdk = Build.VERSION.SDK_INT;
        // permissionToOp exists only from API 23 (M); on older devices, or for permissions with no
        // app op, the grant alone decides and the method returns 0.
        String op = sdk >= Build.VERSION_CODES.M ? AppOpsManager.permissionToOp(permission) : null;
        if (op == null) {
            return 0;
        }
        // Without a package name, the first package sharing this uid is used; a uid with no
        // packages is treated as denied.
        if (packageName == null) {
            String[] packages = ctx.getPackageManager().getPackagesForUid(uid);
            if (packages == null || packages.length <= 0) {
                return -1;
            }
            packageName = packages[0];
        }
        // The note call returns MODE_ALLOWED (0) when the op is allowed; any other mode, such as
        // ignored or errored, gives -2.
        int mode = sdk >= Build.VERSION_CODES.M
                ? ctx.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName)
                : 1;
        return mode != 0 ? -2 : 0;
    }
    
    /**
     * Compute the MD5 checksum of a file.
     */
    public static final String computeFileMd5(final String filePath) throws IOException,
            NoSuchAlgorithmException {
        
        MessageDigest m;
        String fileMd5;
        InputStream is;
        File file = new File(filePath);
        
        // try-with-resources closes the file even if the digest lookup or a read throws.
        try (InputStream buffer = new BufferedInputStream(new FileInputStream(file), 1024)) {
            
            is = buffer;
            m = MessageDigest.getInstance("MD5");
            
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                m.update(buf, 0, len);
            }
            // Now compute the MD5 of the file as a hex string.
            fileMd5 = String.format("%032x", new BigInteger(1, m.digest()));
        }
        return fileMd5;
    }
    
    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }
    
    /**
     * Zero passes, and the value is returned unchanged so the check can be used inline.
     */
    public static int requireNonNegative(int value) {
        if (value < 0) {
            throw new IllegalArgumentException();
        }
        return value;
    }
    
    public static int requireNonNegativeMessage(int value, String message) {
        if (value < 0) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
    
    /**
     * Throws a {@link NullPointerException} if {@code reference} is null.
     *
     */
    public static <T> T requireNonNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
    
    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }
    
    /**
     * Creates a UUID from a 16-bit value according to the Bluetooth Base UUID.
     *
     * @return UUID instance corresponding to the 16-bit UUID
     */
    public static UUID uuidFrom16BitId(int id) {
        // Only the low 16 bits are kept, e.g. 0x1180D becomes 0x180D, giving
        // 0000180D-0000-1000-8000-00805F9B34FB.
        return UUID.fromString(new StringBuilder("0000").append(String.format("%04X", Integer.valueOf(id & 0xFFFF)))
                .append("-0000-1000-8000-00805F9B34FB").toString());
    }
    
    
    /**
     * Set the hint for the {@code EditText}.
     */
    public static InputConnection setHintFromParent(InputConnection inputConnection,
                                                    EditorInfo editorInfo, View host) {
        // A null connection is passed through; otherwise editorInfo and host must be non-null.
        if (inputConnection == null) {
            return null;
        }
        if (editorInfo.hintText == null) {
            ViewParent parent = host.getParent();
            // Climbs only while parents are Views, so it stops at the view root; an existing hint
            // is never replaced, and the first WithHint ancestor wins even if its hint is null.
            while (parent instanceof View) {
                if ((parent instanceof WithHint)) {
                    WithHint hintParent = (WithHint) parent;
                    editorInfo.hintText = hintParent.getHint();
                    break;
                }
                parent = parent.getParent();
            }
        }
        return inputConnection;
    }
    
}
