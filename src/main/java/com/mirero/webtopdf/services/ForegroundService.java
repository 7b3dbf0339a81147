/*
 * Uploads PDF files through DriveHelper while running as a foreground service with a progress
 * notification. Each start intent carries a File extra; the file joins a pending list and its
 * bytes are handed to putToDrive. The listener registered in onCreate removes the file by name
 * when DriveHelper reports success or failure. A failure posts a notification whose tap or retry
 * action restarts the service with the same file, and the service stops once the list is empty.
 */
package com.mirero.webtopdf.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.mirero.webtopdf.R;
import com.mirero.webtopdf.helpers.DriveHelper;
import com.mirero.webtopdf.helpers.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class ForegroundService extends Service {

    public static final int ID_UPLOAD_NOTIFICATION = 1;
    public static final int ID_FAILED_NOTIFICATION = 656;

    public static final String EXTRA_FILE = "file_name";
    public static final String CHANNEL_ID = "Upload Notifications";
    /**
     * Files started but not yet reported back, looked up by name; its size is the count shown in
     * the upload notification title.
     */
    private List<File> filesToSave = new LinkedList<>();

    private DriveHelper.OnUploadListener mUploadListener = new DriveHelper.OnUploadListener() {
        @Override
        public void onSuccess(String fileName) {
            onFileProcessed(fileName);
        }

        @Override
        public void onFailed(String fileName) {
            createNotificationChannel();
            File file = getFileByName(fileName);
            // An unknown name returns before onFileProcessed, leaving the list and the service
            // running unchanged.
            if(file == null) {
                return;
            }
            Intent retryIntent = newIntent(getApplicationContext(), file);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every failure share one PendingIntent,
            // whose file extra is replaced by the latest failed file.
            PendingIntent retryPendingIntent =
                    PendingIntent.getService(getApplicationContext(), 0, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification failedNotification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.failed_upload))
                    .setContentText(getString(R.string.tap_to_retry) + " (" + fileName + ")")
                    .addAction(R.drawable.ic_retry, getString(R.string.retry), retryPendingIntent)
                    .setSmallIcon(R.drawable.ic_file_content)
                    .setContentIntent(retryPendingIntent)
                    .setVibrate(null)
                    .setAutoCancel(true)
                    .build();
            NotificationManagerCompat.from(getApplicationContext()).notify(ID_FAILED_NOTIFICATION, failedNotification);
            onFileProcessed(fileName);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DriveHelper.instance(getApplicationContext()).setUploadListener(mUploadListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY below keeps the system from restarting the service with a null intent
        // after killing it.
        File pdf = (File) intent.getSerializableExtra(EXTRA_FILE);
        // Every new start, retries included, clears a shown failure notification first.
        hideFailedNotification();
        initFileUpload(pdf);
        return Service.START_NOT_STICKY;
    }

    private void hideFailedNotification() {
        NotificationManagerCompat.from(getApplicationContext()).cancel(ID_FAILED_NOTIFICATION);
    }

    /**
     * The file joins the list before the notification is built, so the title counts it; a second
     * file while one is pending shows (2).
     */
    private void initFileUpload(File pdf) {
        filesToSave.add(pdf);
        startForeground(ID_UPLOAD_NOTIFICATION, buildUploadNotification(pdf.getName()));
        try {
            byte[] pdfBytes = StorageHelper.getBytesFromFile(pdf);
            DriveHelper.instance(getApplicationContext()).putToDrive(pdf.getName(), pdfBytes);
        } catch (IOException e) {
            e.printStackTrace();
            // An unreadable file fails like an upload: a retry is offered and the queue moves on.
            mUploadListener.onFailed(pdf.getName());
        }
    }

    private Notification buildUploadNotification(String fileName) {
        createNotificationChannel();
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.uploading_pdf) + " (" + filesToSave.size() + ")" + "…")
                .setContentText(fileName)
                .setSmallIcon(R.drawable.ic_cloud_upload)
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void createNotificationChannel() {
        // Channels exist only on Android O and later; creating an existing channel again changes
        // nothing, so this runs before each notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static Intent newIntent(Context context, File pdf) {
        Intent intent = new Intent(context.getApplicationContext(), ForegroundService.class);
        intent.putExtra(EXTRA_FILE, pdf);
        return intent;
    }

    /**
     * If files remain, the upload notification is rebuilt with the new count; once none remain,
     * the service stops, even when the name was unknown.
     */
    private void onFileProcessed(String fileName) {
        File processedFile = getFileByName(fileName);
        if (processedFile != null) {
            filesToSave.remove(processedFile);
            if (filesToSave.size() > 0) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                notificationManager.notify(ID_UPLOAD_NOTIFICATION, buildUploadNotification(fileName));
            }
        }
        if (filesToSave.size() == 0) {
            stopSelf();
        }
    }

    /**
     * With two pending files of the same name, the first one in the list is returned and removed.
     */
    private File getFileByName(String fileName) {
        for (File savedFile : filesToSave) {
            if (savedFile.getName().equals(fileName)) {
                return savedFile;
            }
        }
        return null;
    }
}
