/*
 * Part of the host stand-in (Robolectric): Robolectric registers the manifest's receivers by
 * their actions alone and drops the data schemes of their intent filters, so the package
 * broadcasts, which carry a package: URI, would reach none of them. This registers each receiver
 * that the manifest gives a package broadcast, with the package scheme, as Android does.
 */
package stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;

public final class PackageBroadcasts {

    private static final String[] ACTIONS = {Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_REPLACED};

    public static void register(Context app) throws ReflectiveOperationException {
        for (String action : ACTIONS) {
            Intent probe = new Intent(action, Uri.fromParts("package", app.getPackageName(), null));
            for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(probe, 0)) {
                if (app.getPackageName().equals(info.activityInfo.packageName)) {
                    IntentFilter filter = new IntentFilter(action);
                    filter.addDataScheme("package");
                    app.registerReceiver((BroadcastReceiver) Class.forName(info.activityInfo.name)
                            .getDeclaredConstructor().newInstance(), filter);
                }
            }
        }
    }
}
