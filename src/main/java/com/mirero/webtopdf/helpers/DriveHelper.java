/*
 * Wraps Google sign-in and Drive REST calls in one shared instance: the constructor restores an
 * earlier sign-in, and handleSignInResult completes a new one; both build the Drive client, after
 * which isSignedIn turns true and an OnDriveSignInChanged event is posted. putToDrive chains the
 * upload: it looks up the app folder, creates it when missing, then creates a file there and
 * uploads the bytes, reporting each outcome by document name to the upload listener. All Drive and
 * content-resolver work runs as Tasks on one single-thread executor, so these jobs run one at a
 * time in the order they were queued. Drive calls need a built client. The listener must be set
 * before an upload, since its callbacks call it directly.
 */
package com.mirero.webtopdf.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.mirero.webtopdf.Constants;
import com.mirero.webtopdf.R;
import com.mirero.webtopdf.events.OnDriveSignInChanged;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

/**
 * A utility for performing read/write operations on Drive files via the REST API and opening a
 * file picker UI via Storage Access Framework.
 */
public class DriveHelper {

    /**
     * requestSignIn starts the sign-in screen with this code and also returns it, so the activity
     * can recognise the matching result before passing its data to handleSignInResult.
     */
    public static final int REQUEST_CODE_SIGN_IN = 123;

    /**
     * System property holding the root URL of the Drive server; unset, the client's default.
     */
    public static final String DRIVE_ROOT_URL_PROPERTY = "webtopdf.drive.root_url";

    /**
     * Created lazily by instance(), so the context of the first call is the one used to look up an
     * existing sign-in.
     */
    private static DriveHelper sInstance;

    /**
     * Drive id of the app folder. putToDrive sets it on every call, from the query result or from
     * the newly created folder.
     */
    private String mAppFolderId;

    /**
     * Null while signed out, and isSignedIn tests exactly this. buildDriveService sets it and
     * signOut clears it.
     */
    private Drive mDriveService;
    private OnUploadListener mListener;

    /**
     * A single thread runs queued tasks in order, so a task queued from inside a running task
     * starts only after the running one returns.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    /**
     * The same options are used in signOut and requestSignIn, so both get a client configured for
     * email plus the per-file Drive scope.
     */
    private final GoogleSignInOptions mSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
            .build();

    /**
     * Holds the account found at construction. signOut clears it.
     */
    GoogleSignInAccount mAccount;

    /**
     * Restores an earlier session without showing any UI. With no remembered account the helper
     * starts signed out.
     */
    private DriveHelper(Context context) {
        mAccount = GoogleSignIn.getLastSignedInAccount(context);
        if (mAccount != null)
            buildDriveService(context, mAccount);
    }

    /**
     * Tests for a built Drive client, not for an account, so this is false until buildDriveService
     * has finished.
     */
    public boolean isSignedIn() {
        return mDriveService != null;
    }

    /**
     * Local state is cleared at once, without waiting for the sign-out task, so isSignedIn is
     * already false when subscribers handle the event.
     */
    public void signOut(Context context) {
        mAccount = null;
        GoogleSignIn.getClient(context, mSignInOptions).signOut();
        mDriveService = null;
        EventBus.getDefault().post(new OnDriveSignInChanged());
    }

    /**
     * Once the instance exists, the context passed to later calls is ignored.
     */
    public static DriveHelper instance(Context context) {
        if (sInstance == null)
            sInstance = new DriveHelper(context);

        return sInstance;
    }

    /**
     * Runs asynchronously. On success, buildDriveService posts the change event. On failure, a
     * toast is shown and the event is still posted, so subscribers refresh and see the signed-out
     * state.
     */
    public void handleSignInResult(Context context, Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(googleAccount -> {
                    Log.d("Drive Sign In", "Signed in as " + googleAccount.getEmail());
                    buildDriveService(context, googleAccount);
                })
                .addOnFailureListener(exception -> {
                    Toast.makeText(context, context.getString(R.string.failed_to_sign_in_to_gd), Toast.LENGTH_SHORT).show();
                    EventBus.getDefault().post(new OnDriveSignInChanged());
                });
    }

    private void buildDriveService(Context context, GoogleSignInAccount googleAccount) {
        // The credential asks only for the per-file Drive scope and is bound to the signed-in
        // account below.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(googleAccount.getAccount());

        Drive.Builder builder = new Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential)
                .setApplicationName("Web to Pdf Nice Converter");
        // The setting points the client at another Drive server, such as a local replacement.
        String rootUrl = System.getProperty(DRIVE_ROOT_URL_PROPERTY);
        if (rootUrl != null) {
            builder.setRootUrl(rootUrl);
        }
        // Assigned before the event is posted, so subscribers that call isSignedIn see true.
        mDriveService = builder.build();

        EventBus.getDefault().post(new OnDriveSignInChanged());
    }

    public int requestSignIn(Activity activity) {
        GoogleSignInClient client = GoogleSignIn.getClient(activity, mSignInOptions);
        activity.startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
        return REQUEST_CODE_SIGN_IN;
    }

    public void setUploadListener(OnUploadListener listener) {
        mListener = listener;
    }

    /**
     * Works in two steps: it creates an empty file with the parent folder, name and mime type,
     * then queues a separate upload of the bytes. The returned task completes with the new id as
     * soon as the file exists, before the upload ends. The listener gets onSuccess only after the
     * upload, and onFailed if either step fails.
     */
    public Task<String> createFile(String folder, String name, byte[] content) {
        Task<String> task = Tasks.call(mExecutor, () -> {

            File fileMetadata = new File()
                    .setParents(Collections.singletonList(folder))
                    .setMimeType(Constants.MIME_MY_CONTENT)
                    .setName(name);

            // Creates metadata only. The content is sent by uploadContent in a later request.
            File googleFile = mDriveService.files().create(fileMetadata).execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            // Queued on the same single-thread executor, so the upload starts only after this task
            // has returned the id.
            uploadContent(googleFile.getId(), "" + System.currentTimeMillis(), content)
                    .addOnFailureListener(exception -> {
                        System.out.println("Failed to upload file");
                        mListener.onFailed(name);
                    })
                    .addOnSuccessListener(nothing -> {
                        System.out.println("Upload is succeed");
                        mListener.onSuccess(name);
                    });
            return googleFile.getId();
        });
        // Catches failures of the create step, including the IOException thrown for a null result.
        task.addOnFailureListener(exception -> {
            System.out.println("Failed to create file");
            mListener.onFailed(name);
        });
        return task;
    }

    public Task<String> createAppFolder() {
        return Tasks.call(mExecutor, () -> {
            // "root" is the Drive alias for the top of the user's My Drive, so the folder is
            // created there.
            File metadata = new File()
                    .setParents(Collections.singletonList("root"))
                    .setMimeType("application/vnd.google-apps.folder")
                    .setName(Constants.DRIVE_FOLDER_NAME);

            File googleFile = mDriveService.files().create(metadata).execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            return googleFile.getId();
        });
    }

    /**
     * Makes two requests: metadata for the name, then the media body. Lines are joined with no
     * separator, so a body of "a\nb" comes back as "ab".
     */
    public Task<Pair<String, String>> readFile(String fileId) {
        return Tasks.call(mExecutor, () -> {
            String name = mDriveService.files().get(fileId).execute().getName();

            try (InputStream is = mDriveService.files().get(fileId).executeMediaAsInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                return Pair.create(name, stringBuilder.toString());
            }
        });
    }

    /**
     * Replaces only the file's content. Passing null metadata leaves the name and parents as they
     * were.
     */
    private Task<Void> uploadContent(String fileId, String fileName, byte[] content) {
        return Tasks.call(mExecutor, () -> {

            ByteArrayContent contentStream =
                    new ByteArrayContent(Constants.MIME_MY_CONTENT, content);
            mDriveService.files().update(fileId, null, contentStream).execute();
            return null;
        });
    }

    /**
     * Lists the app folders that are not in the trash.
     */
    public Task<FileList> queryFiles() {
        // Matches on exact name, folder mime type and not trashed, within the user's regular Drive
        // space.
        return Tasks.call(mExecutor, () -> mDriveService.files().list().setSpaces("drive")
                .setQ("name = '" + Constants.DRIVE_FOLDER_NAME + "' and mimeType = 'application/vnd.google-apps.folder' and trashed = false")
                .execute());
    }

    /**
     * The first folder named "Web to Pdf Files" outside the trash counts as the app folder.
     */
    public void putToDrive(String docName, byte[] content) {
        queryFiles().addOnSuccessListener(fileList -> {

            boolean exists = false;

            // On an empty result the loop finds nothing, so a new folder is created. With several
            // matches, the first is used.
            for (File file : fileList.getFiles()) {
                if (file.getName().equals(Constants.DRIVE_FOLDER_NAME)) {
                    exists = true;
                    mAppFolderId = file.getId();
                    break;
                }
            }

            if (exists) {
                // The returned task is not kept. The result reaches the caller only through the
                // upload listener.
                createFile(mAppFolderId, docName, content);
            } else {
                createAppFolder()
                        .addOnSuccessListener(appFolderId -> {
                            mAppFolderId = appFolderId;
                            createFile(mAppFolderId, docName, content);
                        })
                        .addOnFailureListener(exception -> {
                            System.out.println("Failed to create folder");
                            // A failed folder creation ends the upload and is reported under the
                            // document's name.
                            mListener.onFailed(docName);
                        });
            }
        })
                .addOnFailureListener(exception -> {
                    System.out.println(exception.toString());
                    // A failed folder lookup is reported the same way, and nothing is created.
                    mListener.onFailed(docName);
                });
    }

    /**
     * Creates an {@link Intent} for opening a file picker.
     */
    public Intent createFilePickerIntent() {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream, and the
        // type limits it to plain text.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        return intent;
    }

    /**
     * Opens a file from its {@code uri} returned from the Storage Access Framework file picker
     * initiated by {@link #createFilePickerIntent()}.
     */
    public Task<Pair<String, String>> openFileUsingStorageAccessFramework(ContentResolver contentResolver, Uri uri) {
        // Runs on the executor because the metadata query and the read are blocking I/O.
        return Tasks.call(mExecutor, () -> {
            // Retrieve the document's display name from its metadata.
            String name;
            try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                // A null or empty cursor throws, which fails the returned task instead of
                // returning a result without a name.
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    name = cursor.getString(nameIndex);
                } else {
                    throw new IOException("Empty cursor returned for file.");
                }
            }

            // Read the document's contents as a String.
            String content;
            // As in readFile, lines are joined with no separator.
            try (InputStream is = contentResolver.openInputStream(uri);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                content = stringBuilder.toString();
            }

            return Pair.create(name, content);
        });
    }

    /**
     * Each callback receives the document name that was passed to putToDrive or createFile.
     */
    public interface OnUploadListener {
        void onSuccess(String name);

        void onFailed(String name);
    }

}
