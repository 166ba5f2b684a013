package com.dortatix.drawmindmaps.auxiliary;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SearchMatch;
import com.dropbox.core.v2.files.SearchResult;
import com.dropbox.core.v2.files.WriteMode;

import io.reactivex.Completable;
import io.reactivex.Single;
import okhttp3.OkHttpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Static wrapper around one shared Dropbox client; every file or account call fails with
 * IllegalStateException until silentConnect has built the client.
 */
public class DBHelper {

    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_NOT_SIGNED_IN = 2;
    public static final int STATUS_NOT_CONNECTED = 3;

    private static DbxClientV2 sDbxClient;

    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";

    /**
     * Only the first token takes effect; later calls keep the existing client until signOut clears
     * it.
     */
    private static void init(String accessToken, String server) {
        if (sDbxClient == null) {
            OkHttpClient client = OkHttp3Requestor.defaultOkHttpClient();
            // A server named in the "DropboxServer" preference takes the requests meant for Dropbox's hosts.
            if (server != null) client = client.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .url(chain.request().url().toString().replaceFirst("^https://[^/]+", server)).build())).build();
            DbxRequestConfig requestConfig = DbxRequestConfig
                    .newBuilder(CLIENT_IDENTIFIER)
                    .withHttpRequestor(new OkHttp3Requestor(client))
                    .build();
            sDbxClient = new DbxClientV2(requestConfig, accessToken);
        }
    }


    private static DbxClientV2 getClient() {
        if (sDbxClient == null ) throw new IllegalStateException("Client not initialized.");
        return sDbxClient;
    }

    public static void interactiveSignIn(Context context) {
        Auth.startOAuth2Authentication(context, APP_KEY);
    }

    /**
     * Drops the stored token, the SDK's last sign-in result and the client, so the next
     * silentConnect has to obtain a token again.
     */
    public static void signOut(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("access-token")
                .apply();

        AuthActivity.result = null;
        sDbxClient = null;
    }

    /**
     * getClient throws rather than returning null, so a missing client yields
     * STATUS_NOT_SIGNED_IN.
     */
    public static int check() {
        try {
            DbxClientV2 client = getClient();
            return client != null ? STATUS_CONNECTED : STATUS_NOT_SIGNED_IN;
        } catch (Exception e) {
            return STATUS_NOT_SIGNED_IN;
        }
    }


    private final static String CLIENT_IDENTIFIER = "dropbox/MyTest654756716-1";

    /**
     * As with the other operations, nothing runs until subscription, and then on the subscriber's
     * thread; failures go to onError.
     */
    public static Single<String> getAccountName() {
        return Single.create(emitter -> {
            try {
                DbxClientV2 client = getClient();

                if(client != null)
                    emitter.onSuccess(client.users().getCurrentAccount().getName().getDisplayName());
                else
                    emitter.onSuccess("not connected");
            } catch (Exception e){
                emitter.onError(e);
            }
        });
    }


    public static Completable recordFile(String fileName, byte[] rec){
        return Completable.create(emitter -> {
            try {
                DbxClientV2 client = getClient();
                ByteArrayInputStream in = new ByteArrayInputStream(rec);
                // OVERWRITE replaces any file already at this path instead of creating a renamed
                // copy.
                FileMetadata metadata = client.files().uploadBuilder("/" + fileName)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(in);
                emitter.onComplete();
            }catch (Exception e){
                emitter.onError(e);
            }
        });
    }

    public static Single<byte[]> readFile(String fileName){
        return Single.create(emitter -> {
            try {
                DbxClientV2 client = getClient();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                client.files().download("/" + fileName).download(out);
                out.flush();
                byte[] content = out.toByteArray();
                emitter.onSuccess(content);
            } catch (Exception e){
                // a missing file is reported as empty content
                if(e instanceof DownloadErrorException && ((DownloadErrorException)e).errorValue.getPathValue().tag().name().equals("NOT_FOUND")){
                    emitter.onSuccess(new byte[]{});
                    return;
                }
                emitter.onError(e);
            }
        });
    }

    public static Completable deleteFile(String fileName) {
        return Completable.create(emitter -> {
            try {
                DbxClientV2 client = getClient();
                client.files().deleteV2("/" + fileName);
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    public static Single<Date> checkFile(String fileName) {
        return Single.create(emitter -> {
            try {
                DbxClientV2 dbxClient = getClient();

                // Searches from the root; with no match, get(0) throws, and a folder match fails
                // the cast, both ending in onError.
                SearchResult result = dbxClient.files().search("", fileName);
                SearchMatch match = result.getMatches().get(0);
                Date date = ((FileMetadata)match.getMetadata()).getServerModified();

                emitter.onSuccess(date);
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    /**
     * Collects the names of the root folder's entries, following the cursor until no page is left.
     */
    public static Single<List<String>> findFiles() {
        return Single.create(emitter -> {
            try {
                String name = Thread.currentThread().getName();
                DbxClientV2 dbxClient = getClient();
                List<String> allFiles = new ArrayList<>();
                ListFolderResult result = dbxClient.files().listFolder("");
                while (true) {
                    for (Metadata metadata : result.getEntries()) {
                        allFiles.add(metadata.getName());
                    }

                    if (!result.getHasMore()) {
                        break;
                    }

                    result = dbxClient.files().listFolderContinue(result.getCursor());
                }
                emitter.onSuccess(allFiles);
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    /**
     * Deletes every root entry page by page; the first failed delete stops the loop, and entries
     * already removed stay deleted.
     */
    public static Completable removeAllFiles() {
        return Completable.create(emitter -> {
            try {
                String name = Thread.currentThread().getName();
                DbxClientV2 dbxClient = getClient();
                ListFolderResult result = dbxClient.files().listFolder("");
                while (true) {
                    for (Metadata metadata : result.getEntries()) {
                        dbxClient.files().deleteV2(metadata.getPathLower());
                    }

                    if (!result.getHasMore()) {
                        break;
                    }

                    result = dbxClient.files().listFolderContinue(result.getCursor());
                }
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    /**
     * Prefers the stored token; otherwise takes the one left by a finished OAuth flow and stores
     * it. With neither, the client stays unset.
     */
    public static void silentConnect(Context context) {
        // Check if there is a user logged in
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String accessToken = prefs.getString("access-token", null);
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.edit().putString("access-token", accessToken).apply();
                init(accessToken, prefs.getString("DropboxServer", null));
            }
        }else {
            init(accessToken, prefs.getString("DropboxServer", null));
        }
    }


}
