package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** The API 33 package look-up. */
public final class s0 {
    private s0() {
    }

    public static PackageManager.PackageInfoFlags e() {
        return PackageManager.PackageInfoFlags.of(0);
    }

    public static PackageInfo q(PackageManager packageManager, String packageName, PackageManager.PackageInfoFlags flags) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, flags);
    }
}
