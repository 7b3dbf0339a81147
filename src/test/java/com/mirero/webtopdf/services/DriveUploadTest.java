/*
 * Exercises upload of saved PDFs to Drive against two local servers. PageServer serves the article
 * that the export screen loads, and DriveServer receives the Drive requests through a system
 * property that DriveHelper reads for its root URL. Sign-in happens in one of two ways: through
 * the export screen's cloud button with a faked account-picker result, or directly through
 * GoogleSignIn. Each upload is run by starting ForegroundService with an intent and waiting until
 * it stops itself. The test then inspects the files that DriveServer recorded.
 */
package com.mirero.webtopdf.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageButton;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.mirero.webtopdf.AppTestCase;
import com.mirero.webtopdf.PageServer;
import com.mirero.webtopdf.R;
import com.mirero.webtopdf.helpers.DriveHelper;
import com.mirero.webtopdf.stubs.DriveServer;
import com.mirero.webtopdf.ui.ExportActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class DriveUploadTest extends AppTestCase {

    private DriveServer mDrive;
    private PageServer mPages;

    @Before
    public void startServers() throws Exception {
        mDrive = new DriveServer();
        mPages = new PageServer();
        // Set before any activity or service runs, so Drive requests in the test reach the local
        // DriveServer. stopServers clears it again so later tests start without it.
        System.setProperty(DriveHelper.DRIVE_ROOT_URL_PROPERTY, mDrive.rootUrl());
    }

    @After
    public void stopServers() {
        System.clearProperty(DriveHelper.DRIVE_ROOT_URL_PROPERTY);
        mDrive.close();
        mPages.close();
    }

    /**
     * Shares the article's address to ExportActivity as ACTION_SEND text, the way a shared link
     * arrives, and returns the fully set-up screen.
     */
    private ExportActivity openPage() {
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, mPages.url("/article.html"));
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        idle();
        // Pops the activity that the screen launches on its own at start, so later getNextStarted
        // calls in a test only see launches the test caused.
        shadowOf(activity).getNextStartedActivity();
        return activity;
    }

    /**
     * Reads which drawable resource the upload button shows. The first test asserts that
     * ic_cloud_off means signed out and ic_cloud_upload means signed in.
     */
    private static int cloudIcon(Activity activity) {
        ImageButton button = activity.findViewById(R.id.activity_export_upload_button);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Presses the cloud button and answers the account picker with the account, or with none. */
    private static void signIn(ExportActivity activity, String account) {
        activity.findViewById(R.id.activity_export_upload_button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, picker.intent.getAction());
        assertEquals(DriveHelper.REQUEST_CODE_SIGN_IN, picker.requestCode);
        // A null account models a dismissed picker: RESULT_CANCELED with no data, which the screen
        // must answer with the failed_to_sign_in_to_gd toast. Otherwise RESULT_OK carries the
        // account name extra.
        Intent result = account == null ? null : new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, account);
        shadowOf(activity).receiveResult(picker.intent, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        idle();
    }

    /**
     * Writes a small text file into the cache directory. Its contents, "%PDF " plus the name, let
     * later checks match uploaded bytes to their source file.
     */
    private static File pdf(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.writeString(file.toPath(), "%PDF " + name);
        return file;
    }

    /**
     * create() has to run before startCommand. Flags 0 and start id 1 are passed here; a later
     * start on the same controller uses a higher id, as the queue test does with 2.
     */
    private static ServiceController<ForegroundService> upload(Intent intent) {
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, intent).create();
        service.startCommand(0, 1);
        return service;
    }

    /**
     * Returns null until the service posts under ID_FAILED_NOTIFICATION, and again after a retry
     * start removes it. That lets it serve both as a wait condition and as an absence check.
     */
    private static Notification failedNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(ForegroundService.ID_FAILED_NOTIFICATION);
    }

    @Test
    public void signInAndOutFollowTheCloudButtonAndSurviveARestart() throws Exception {
        ExportActivity activity = openPage();
        // The screen starts signed out. Cancelling the picker must leave it signed out and show
        // the failure toast.
        assertEquals(R.drawable.ic_cloud_off, cloudIcon(activity));
        signIn(activity, null);
        assertEquals(activity.getString(R.string.failed_to_sign_in_to_gd), ShadowToast.getTextOfLatestToast());
        assertFalse(DriveHelper.instance(activity).isSignedIn());

        signIn(activity, "reader@example.com");
        assertTrue(DriveHelper.instance(activity).isSignedIn());
        assertEquals(R.drawable.ic_cloud_upload, cloudIcon(activity));
        // After dropSingletons(), a helper obtained from the application rather than the activity
        // must still report the account.
        dropSingletons();
        assertTrue(DriveHelper.instance(RuntimeEnvironment.getApplication()).isSignedIn());

        ExportActivity next = openPage();
        assertEquals(R.drawable.ic_cloud_upload, cloudIcon(next));
        // A click while signed in signs out instead of opening the picker: the icon flips back and
        // GoogleSignIn no longer has a last signed-in account.
        next.findViewById(R.id.activity_export_upload_button).performClick();
        assertEquals(R.drawable.ic_cloud_off, cloudIcon(next));
        assertNull(GoogleSignIn.getLastSignedInAccount(next));
    }

    @Test
    public void savedPdfIsUploadedIntoTheAppFolder() throws Exception {
        // Granting storage up front lets the save button write the PDF with no permission request
        // in between.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Seeds a trashed folder with the app folder's name. The upload must pass over it and
        // create a new folder, which is why two folders of that name exist afterwards and the
        // PDF's parent is the untrashed one.
        DriveServer.StoredFile trashed = new DriveServer.StoredFile();
        trashed.id = "trashed";
        trashed.name = "Web to Pdf Files";
        trashed.mimeType = "application/vnd.google-apps.folder";
        trashed.trashed = true;
        mDrive.files.put(trashed.id, trashed);
        ExportActivity activity = openPage();
        signIn(activity, "reader@example.com");
        activity.findViewById(R.id.activity_export_save_button).performClick();
        idle();
        // Saving while signed in starts ForegroundService. Robolectric only records started
        // services, so the test runs that intent itself.
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), start.getComponent().getClassName());

        ServiceController<ForegroundService> service = upload(start);
        Notification progress = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification title carries a count in parentheses; one file gives (1).
        assertEquals(activity.getString(R.string.uploading_pdf) + " (1)…", shadowOf(progress).getContentTitle());
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(2, mDrive.named("Web to Pdf Files").size());
        DriveServer.StoredFile uploaded = mDrive.named("Article title.pdf").get(0);
        DriveServer.StoredFile folder = mDrive.files.get(uploaded.parents.get(0));
        assertEquals("application/vnd.google-apps.folder", folder.mimeType);
        assertFalse(folder.trashed);
        assertEquals("application/pdf", uploaded.mimeType);
        // EXTRA_FILE holds a File, and the bytes on Drive must equal that file's bytes exactly.
        assertArrayEquals(Files.readAllBytes(((File) start.getSerializableExtra(ForegroundService.EXTRA_FILE)).toPath()), uploaded.content);
    }

    @Test
    public void failedUploadPostsANotificationWhoseRetryUploadsTheFile() throws Exception {
        // Signs in with no screen at all by handing GoogleSignIn a result intent with the account
        // name. dropSingletons() is then called before the service is created.
        DriveHelper.instance(RuntimeEnvironment.getApplication());
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "reader@example.com"));
        dropSingletons();
        // With failing set the upload does not succeed. The test waits for the failed notification
        // and then expects the service to have stopped itself.
        mDrive.failing = true;
        ServiceController<ForegroundService> service = upload(ForegroundService.newIntent(RuntimeEnvironment.getApplication(), pdf("a.pdf")));
        waitFor(() -> failedNotification() != null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Notification failed = failedNotification();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.failed_upload), shadowOf(failed).getContentTitle());
        // The notification's first action is Retry. Its PendingIntent's saved intent is started as
        // a fresh service run for the same file.
        PendingIntent retry = failed.actions[0].actionIntent;
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.retry), failed.actions[0].title.toString());

        mDrive.failing = false;
        Intent retryIntent = shadowOf(retry).getSavedIntent();
        ServiceController<ForegroundService> again = upload(retryIntent);
        // Checked right after the start command, before any waiting: starting a retry removes the
        // failed notification at once.
        assertNull(failedNotification());
        waitFor(() -> shadowOf(again.get()).isStoppedBySelf());
        assertEquals("%PDF a.pdf", new String(mDrive.named("a.pdf").get(0).content));

        // A file deleted before upload cannot be read. The service stops inside the start command
        // with no wait, posts a failed notification whose text names the file, and nothing reaches
        // Drive.
        File gone = pdf("gone.pdf");
        gone.delete();
        ServiceController<ForegroundService> unreadable = upload(ForegroundService.newIntent(RuntimeEnvironment.getApplication(), gone));
        assertTrue(shadowOf(unreadable.get()).isStoppedBySelf());
        assertTrue(shadowOf(failedNotification()).getContentText().toString().contains("gone.pdf"));
        assertTrue(mDrive.named("gone.pdf").isEmpty());
    }

    @Test
    public void folderIsCreatedOnceThenReusedByQueuedFilesAndTheServiceStopsWhenTheQueueEmpties() throws Exception {
        DriveHelper.instance(RuntimeEnvironment.getApplication());
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "reader@example.com"));
        dropSingletons();
        // The first run creates the app folder. b.pdf and c.pdf must then go into that same folder
        // rather than a new one.
        ServiceController<ForegroundService> first = upload(ForegroundService.newIntent(RuntimeEnvironment.getApplication(), pdf("a.pdf")));
        waitFor(() -> shadowOf(first.get()).isStoppedBySelf());

        ServiceController<ForegroundService> service = upload(ForegroundService.newIntent(RuntimeEnvironment.getApplication(), pdf("b.pdf")));
        // A second start command reaches the service before the test waits, queuing c.pdf behind
        // b.pdf. The title therefore shows (2), and the service stops only after both are
        // uploaded.
        service.withIntent(ForegroundService.newIntent(RuntimeEnvironment.getApplication(), pdf("c.pdf"))).startCommand(0, 2);
        Notification progress = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.uploading_pdf) + " (2)…", shadowOf(progress).getContentTitle());
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        // Exactly one folder of that name exists. Each of the three files has it as first parent
        // and holds its own contents.
        assertEquals(1, mDrive.named("Web to Pdf Files").size());
        String folder = mDrive.named("Web to Pdf Files").get(0).id;
        for (String name : new String[]{"a.pdf", "b.pdf", "c.pdf"}) {
            assertEquals(folder, mDrive.named(name).get(0).parents.get(0));
            assertEquals("%PDF " + name, new String(mDrive.named(name).get(0).content));
        }
    }
}
