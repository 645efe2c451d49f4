/*
 * Part of the host stand-in (Robolectric): Robolectric refuses every implicit service intent,
 * where Android takes one, with a warning, from an app whose targetSdkVersion is below 21, as
 * this app's manifest gives. Registered in robolectric.properties.
 */
package stubs;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class LegacyServiceIntents extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        int target = RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion;
        if (target >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
