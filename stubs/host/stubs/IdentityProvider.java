/*
 * Stand-in for the account app's identity provider
 * (content://com.osp.contentprovider.ospcontentprovider/identity): it answers the account server
 * URL it is given, encrypted with the app's content key, as PushUtil.getServerUri reads it.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.sec.pcw.device.util.AESCrypto;

import org.robolectric.Robolectric;

public class IdentityProvider extends ContentProvider {

    private static String serverUrl;

    /** Puts the account app's provider on the device, answering this account server URL. */
    public static void install(String accountServer) {
        serverUrl = accountServer;
        Robolectric.setupContentProvider(IdentityProvider.class, "com.osp.contentprovider.ospcontentprovider");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"Value"});
        try {
            cursor.addRow(new Object[] {AESCrypto.encryptAES(AESCrypto.generateContentKey(getContext()), serverUrl)});
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
}
