/*
 * A started foreground service that keeps the app's video catalogue current. Each start intent
 * names one action, which runs in onStartCommand; the service then stops itself. A query-all start
 * refreshes the shared MediaData lists for each folder type: the media list comes from the app
 * database through DbUtils, and the artwork list comes from MediaStore rows whose path contains
 * the folder's name. Other actions scan the clip folder for new 1280x720 mp4 files, store one
 * recorded clip or timelapse source, or copy a file into the shared Movies collection. Each result
 * that changes data is announced by a local broadcast.
 */
package com.belleria.video.video;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.belleria.video.R;
import com.belleria.video.VideoApplication;
import com.belleria.video.common.Constant;
import com.belleria.video.common.FileManager;
import com.belleria.video.common.Utils;
import com.belleria.video.common.VideoLog;
import com.belleria.video.data.FolderType;
import com.belleria.video.data.MediaData;
import com.belleria.video.data.VideoItem;
import com.belleria.video.db.DbUtils;

import java.io.File;
import java.io.IOException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Collections;

public class QueryDbVideoService extends Service {
    private static final String TAG = "QueryDbVideoService";
    private static final boolean QUERY_FROM_FOLDER = false;
    /**
     * Intent actions matched in onStartCommand; a start with any other action does nothing except
     * stop the service.
     */
    private static final String ACTION_QUERY_ALL = "QUERY_ALL";
    private static final String ACTION_SCAN_MEDIA = "SCAN_MEDIA";
    private static final String ACTION_INSERT_NEW_MEDIA = "INSERT_NEW_MEDIA";
    private static final String ACTION_INSERT_MEDIASTORE = "INSERT_MEDIASTORE";

    private static final String ACTION_FILE_TO_IMAGE = "FILE_TO_IMAGE";
    private Notification mNotification;
    /**
     * Id under which onCreate posts the foreground notification.
     */
    private int notifiId = 2020060201;

    public QueryDbVideoService() {
    }

    /**
     * Columns requested by QueryVideoFromMediaStore; every column read there through
     * getColumnIndexOrThrow must be listed here, or that call throws for each row.
     */
    private static final String[] projection = new String[]{
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.ALBUM,
            MediaStore.Video.Media.ARTIST,
            MediaStore.Video.Media.BOOKMARK,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.CATEGORY,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.DESCRIPTION,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.IS_PRIVATE,
            MediaStore.Video.Media.LANGUAGE,
            MediaStore.Video.Media.LATITUDE,
            MediaStore.Video.Media.LONGITUDE,
            MediaStore.Video.Media.MINI_THUMB_MAGIC,
            MediaStore.Video.Media.RESOLUTION,
            MediaStore.Video.Media.TAGS,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.HEIGHT,
            MediaStore.Video.Media.WIDTH,
    };

    @Override
    public void onCreate() {
        // The notification must be built first, because startForeground needs it; going foreground
        // in onCreate covers starts made through startForegroundService.
        createNotification();
        startForeground(notifiId, mNotification);
    }

    // notification channel  (api 26)
    private void createNotification() {
        Notification.Builder nb;
        String channelId;
        // From API 26 a notification must name a channel, so the channel is registered before the
        // builder is created.
        if (Build.VERSION.SDK_INT >= 26) {
            channelId = createNotificationChannel();

            nb = new Notification.Builder(getApplicationContext(), channelId);
        } else {
            nb = new Notification.Builder(getApplicationContext());
        }
        nb.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0))
                .setContentTitle("Belleria Video")
                .setSmallIcon(R.drawable.menu_all_video_on)
                .setContentText("scan video....")
                .setWhen(System.currentTimeMillis());
        mNotification = nb.build();

    }

    /**
     * Returns the channel id the builder uses; with IMPORTANCE_NONE the platform does not show
     * this channel's notifications to the user.
     */
    private String createNotificationChannel() {
        if (Build.VERSION.SDK_INT < 26) {
            return "2020060201";
        }
        NotificationChannel notificationChannel = new NotificationChannel("com.belleria.video.video.QueryDbVideoService", "QueryDbVideoService", NotificationManager.IMPORTANCE_NONE);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        return "com.belleria.video.video.QueryDbVideoService";
    }

    /**
     * Runs the one action named by the intent, sends its broadcast, then stops; a null intent or
     * an unknown action goes straight to stopSelf.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_QUERY_ALL.equals(action)) {
                // A broadcast is sent after each folder type is stored, not once at the end, so a
                // listener can refresh each list as soon as its data is ready.
                for (FolderType f : FileManager.getAllVideoFolder()) {
                    handleActionQueryType(f);

                    //send broadcast when finish a part
                    Intent in = new Intent("BROADCAST_ACTION_QUERY_DB_VIDEO");
                    in.putExtra("extra_param_folder_type", f.mType);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(in);
                }
            } else if (ACTION_SCAN_MEDIA.equals(action)) {
                // Nothing is broadcast when the scan inserts no new clip.
                if (handleActionHasNewClips()) {

                    //send broadcast when media data has been changed
                    Intent in = new Intent("BROADCAST_ACTION_SCAN_NEW_VIDEO");
                    in.putExtra("extra_param_folder_type", FolderType.Media);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(in);
                }
            } else if (ACTION_INSERT_NEW_MEDIA.equals(action)) {
                String filePath = intent.getStringExtra("source_path");
                // Falls back to -1 when the extra is absent; the value is passed on as the stored
                // recorder type.
                int videoRecorderType = intent.getIntExtra("videorecordertype", -1);
                long videoId = insertNewClip(filePath, videoRecorderType);

                // -1 is the shared "nothing stored" result of insertNewClip and its helpers, so
                // only a stored row is announced, carrying its database id.
                if (videoId != -1) {
                    //send broadcast when media data has been changed
                    Intent in = new Intent("BROADCAST_ACTION_INSERT_NEW_VIDEO");
                    in.putExtra("extra_param_db_id", videoId);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(in);
                }
            } else if (ACTION_INSERT_MEDIASTORE.equals(action)) {
                String videoPath = intent.getStringExtra("source_path");
                // The broadcast returns the same path the intent supplied, so the receiver can
                // match it to its request.
                boolean isSuccess = handleInsertMediaStore(videoPath);

                if (isSuccess) {
                    //send broadcast when media data has been changed
                    Intent in = new Intent("BROADCAST_ACTION_INSERT_MEDIASTORE");
                    in.putExtra("transcode_destination_path", videoPath);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(in);
                }
            }
        }
        // The service is stopped at the end of every command, once the synchronous work above has
        // finished.
        stopSelf();
        // Service's default return value lets the system restart the service with a null intent,
        // which the null check above absorbs.
        return super.onStartCommand(intent, flags, startId);
    }

    //query media db and prepare singleton data
    private void handleActionQueryType(FolderType type) {
        // The shared multimap is replaced, not merged; a folder type other than Media or ArtWork
        // leaves the shared data as it was.
        if (type.mType == FolderType.Media) {
            MediaData.getMediaData().medialistMultimap = QueryMediaDb();
        } else if (type.mType == FolderType.ArtWork) {
            // The artwork list is read from MediaStore by folder name, not from the app database.
            MediaData.getArtWorkData().artworklistMultimap = QueryVideoFromMediaStore(new File(type.mForderPath));
        }
    }

    //scan new clips from clips folder and insert to db
    private boolean handleActionHasNewClips() {
        // Returns true only when at least one row was inserted; the whole media list is then
        // reloaded from the database so the shared list includes the new clips.
        if (QueryVideoWithFolder(FileManager.getClipFolder()) > 0) {
            MediaData.getMediaData().medialistMultimap = QueryMediaDb();
            return true;
        }
        return false;
    }

    private boolean handleInsertMediaStore(String videoPath) {
        return insertMediaStore(videoPath);
    }

    /**
     * Creates a MediaStore video row and copies the source file's bytes into the file behind it
     * through the resolver. After a full copy it deletes the files in the source's parent folder.
     * On API 29+ it then clears IS_PENDING so the video becomes visible. Returns false when any
     * step of the copy throws, and the source folder is kept in that case.
     */
    private boolean insertMediaStore(String videoPath) {
        File in = new File(videoPath);
        ContentValues values = new ContentValues();
        Uri uri = null;
        ContentResolver resolver = getContentResolver();

        // From API 29 the location is given as a relative path inside the primary shared volume
        // and the provider picks the file; older releases set the absolute DATA path directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/X5EVIDEO");
            values.put(MediaStore.Video.Media.TITLE, in.getName());
            values.put(MediaStore.Video.Media.DISPLAY_NAME, in.getName());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            // DATE_ADDED is in seconds, so milliseconds are divided by 1000, e.g. 12345678 ms is
            // stored as 12345; DATE_TAKEN below stays in milliseconds.
            values.put(MediaStore.Video.Media.DATE_ADDED, (System.currentTimeMillis() / 1000));
            // The row stays pending, hidden from other apps, until the copy is done.
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        } else {
            // Target path is external storage root, then Movies/X5EVIDEO, then the source's file
            // name.
            File out = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_MOVIES + "/X5EVIDEO", in.getName());
            values.put(MediaStore.Video.Media.TITLE, in.getName());
            values.put(MediaStore.Video.Media.DISPLAY_NAME, in.getName());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATE_ADDED, (System.currentTimeMillis() / 1000));
            values.put(MediaStore.Files.FileColumns.DATA, out.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }

        boolean copied = false;
        try {
            // Opening the row's uri for "w" writes into whatever file the provider assigned to it.
            ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "w");
            FileOutputStream out = new FileOutputStream(descriptor.getFileDescriptor());
            FileInputStream in_stream = new FileInputStream(in);
            // Copies in 8 KB blocks; read returns -1 at end of file, which ends the loop.
            byte[] buf = new byte[8192];
            int len;
            while ((len = in_stream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in_stream.close();
            descriptor.close();
            // Set only after every stream is closed, so the cleanup below only runs after a
            // complete copy.
            copied = true;
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still runs after this return, but with copied still false nothing
            // is deleted.
            return false;
        } finally {
            // remove everything left in the source folder, once the video is copied
            File destDir = in.getParentFile();
            // Every entry of the source's folder is deleted, not just the source file; File.delete
            // does not remove a subfolder that still has entries.
            if (copied && destDir != null) {
                if (destDir.isDirectory()) {
                    String[] children = destDir.list();
                    if (children != null) {
                        for (String child : children) {
                            (new File(destDir, child)).delete();
                        }
                    }
                }
            }
        }

        // Clearing IS_PENDING publishes the finished row; releases before API 29 have no pending
        // state to clear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear();
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            getContentResolver().update(uri, values, null, null);
        }
        return true;
    }

    /**
     * Logs the path and id of every video row in external MediaStore; it returns nothing and
     * changes no state.
     */
    public void getAllVideoId() {
        String[] projection = {MediaStore.Video.VideoColumns._ID, MediaStore.Video.Media.DATA};
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {

                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                VideoLog.d("VIDEO", "fname:" + path + "  imageid:" + id);

            }
            cursor.close();
        }
    }

    /**
     * Timelapse sources are stored without reading media metadata; every other recorder type goes
     * through insertClip, which only accepts 1280x720 video. Both paths return the row id or -1.
     */
    private long insertNewClip(String filePath, int videoRecorderType) {
        long videoId = -1;

        // type 3: timelapse source
        if (videoRecorderType == Constant.Video_Timelapse_Recoder_id) {
            videoId = insertTimelapseSouce(filePath, videoRecorderType);
        } else {
            videoId = insertClip(filePath, videoRecorderType);
        }
        return videoId;
    }

    /**
     * Returns the id of the inserted or updated row. Returns -1 for a null path, a missing file, a
     * frame size other than 1280x720, or metadata that fails to parse. The thumbnail path is the
     * clip's folder joined with Utils.replaceExtension of its name and ".jpg".
     */
    private long insertClip(String filePath, int videorecordtype) {
        if (filePath != null) {
            File clip = new File(filePath);
            if (clip.exists()) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // A missing width, height or duration key makes the parse calls below throw;
                // such a clip is not added.
                retriever.setDataSource(this, Uri.parse(clip.getPath()));

                try {
                    String format = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);//MIMETYPE
                    String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);//bitrate
                    long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));//duration
                    int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                    // only scan 1280 X 720
                    if (width == 1280 && height == 720) {
                        String thumbPath = clip.getParent() + File.separator + Utils.replaceExtension(clip.getName(), ".jpg");
                        // The fit file is looked up by the clip's name without its extension.
                        String fitFilePath = Utils.queryFitFilePath(Utils.getNameWithOutExt(clip.getName()));
                        return insertVideoItemToDb(new VideoItem.VideoBuilder(clip.getName(), filePath, clip.length())
                                .thumbPath(thumbPath).fitPath(fitFilePath).mimeType(format).bitrate(bitrate).height(height).width(width)
                                .lastModified(clip.lastModified()).duration(duration).recorderType(videorecordtype).status(0).build());
                    }
                } catch (NumberFormatException e) {
                    VideoLog.e(TAG, "insertClip: no size or length in " + filePath);
                }
            }
        }

        return -1;
    }

    /**
     * Only checks that the file exists; no metadata is read, so duration, size and mime type are
     * left at the builder's defaults. Returns the row id or -1.
     */
    private long insertTimelapseSouce(String filePath, int videorecordtype) {
        if (filePath != null) {
            File binaryFile = new File(filePath);
            if (binaryFile.exists()) {
                String thumbPath = binaryFile.getParent() + File.separator + Utils.replaceExtension(binaryFile.getName(), ".jpg");
                return insertVideoItemToDb(new VideoItem.VideoBuilder(binaryFile.getName(), filePath, binaryFile.length())
                        .thumbPath(thumbPath)
                        .lastModified(binaryFile.lastModified()).recorderType(videorecordtype).status(0).build());
            }
        }
        return -1;
    }

    /**
     * Looks up a row by the item's title. When one is found (id not -1), the item takes that id
     * and the row is updated; otherwise a new row is inserted. The returned id is that row's id.
     */
    private long insertVideoItemToDb(VideoItem videoItem) {
        long fileId = DbUtils.QueryVideoId(this, videoItem.getTitle());
        if (fileId != -1) {
            videoItem.setId(fileId);
            DbUtils.updateVideo(this, videoItem);
        } else {
            fileId = DbUtils.insertVideo(this, videoItem);
        }
        return fileId;

    }

    private ListMultimap<String, VideoItem> QueryMediaDb() {

        // Keys are kept in reverse natural order, so keys "b" and "a" iterate as b then a; values
        // under one key keep insertion order.
        ListMultimap<String, VideoItem> listMultimap = MultimapBuilder.treeKeys(Collections.reverseOrder()).arrayListValues().build();
        // DbUtils fills the multimap in place; the method only creates and returns it.
        DbUtils.QueryDBVideo(this, listMultimap, new int[]{0, 1});

        return listMultimap;
    }

    /**
     * Inserts each .mp4 in the folder that has no row under its name yet and is exactly 1280x720,
     * and returns how many inserts succeeded. One retriever is reused for all files and released
     * after the loop. A file whose metadata cannot be read or parsed is logged and skipped without
     * stopping the scan.
     */
    private int QueryVideoWithFolder(File targetFolder) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long startTime = System.currentTimeMillis();
        File[] mp4Videos = targetFolder.listFiles(
                new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // endsWith is case-sensitive, so a name ending in ".MP4" is not picked up.
                        return name.endsWith(".mp4");
                    }
                });
        int count = 0;
        for (File clip : mp4Videos) {
            try {
                //Check if exists in db
                if (DbUtils.QueryVideoId(this, clip.getName()) == -1) {
                    retriever.setDataSource(this, Uri.parse(clip.getPath()));

                    String format = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);//MIMETYPE
                    String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);//bitrate
                    long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));//duration

                    int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                    // only scan 1280 X 720
                    if (clip.exists() && width == 1280 && height == 720) {
                        String fitFilePath = Utils.queryFitFilePath(Utils.getNameWithOutExt(clip.getName()));
                        // Unlike insertClip, no thumbnail path is set and the recorder type is
                        // stored as -1.
                        if (DbUtils.insertVideo(this, new VideoItem.VideoBuilder(clip.getName(), clip.getPath(), clip.length())
                                .fitPath(fitFilePath).mimeType(format).bitrate(bitrate).height(height).width(width)
                                .lastModified(clip.lastModified()).duration(duration).recorderType(-1).status(0).build()) != -1) {
                            count++;
                        }
                    }
                }
            } catch (Exception ex) {
                VideoLog.e(TAG, "[QueryVideoWithFolder]:" + ex.toString());
            }
        }
        long endTime = System.currentTimeMillis();
        long diffTime = endTime - startTime;
        VideoLog.d(TAG, "QueryVideoWithFit spend:" + diffTime);

        try {
            // A failure from release is only logged; the count is still returned.
            retriever.release();
        } catch (IOException e) {
            VideoLog.e(TAG, "[QueryVideoWithFolder]:" + e.toString());
        }
        return count;
    }

    /**
     * Builds a date-grouped list of MediaStore videos whose DATA path contains the folder's name.
     * Only files that still exist and are 1280x720 are kept. Width and height come from
     * MediaStore, or from the file itself when MediaStore has none. Without storage read
     * permission it shows a toast and returns an empty multimap.
     */
    private ListMultimap<String, VideoItem> QueryVideoFromMediaStore(File targetFolder) {
        Log.d("QueryVideoFromMediaStore", "QueryVideoFromMediaStore");

        // Only logs each file's name and modified time; the result does not depend on this loop.
        for (File f : targetFolder.listFiles()) {
            VideoLog.d(TAG, f.getName() + " : " + Utils.dateToFormat(f.lastModified(), "yyyy-MM-dd HH:mm:ss"));
        }

        ListMultimap<String, VideoItem> listMultimap = MultimapBuilder.treeKeys(Collections.reverseOrder()).arrayListValues().build();

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // From API 29 the primary external volume is named explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }

        String pathFilter = MediaStore.Video.Media.DATA + " LIKE ? ";  //DATA like '%pathFilter%'
        // The name is matched as a substring, e.g. a folder named Art gives the argument %Art%,
        // which also matches a path containing Artwork.
        String[] args = {"%" + targetFolder.getName() + "%"};

        if (ContextCompat.checkSelfPermission(VideoApplication.mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Cursor c = getContentResolver().query(uri, projection, pathFilter, args, null);

            if (c.moveToFirst()) {
                do {
                    String title = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                    c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DESCRIPTION));
                    c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.TAGS));
                    String filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    String mimeType = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                    String parentFolder = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM));

                    // Any failure in one row is logged and drops only that row; the loop moves on
                    // to the next.
                    try {
                        int fileId = c.getInt(c.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                        int fileSize = c.getInt(c.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                        long duration = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                        // DATE_ADDED is in seconds; multiplying by 1000 gives milliseconds, e.g.
                        // 86400 becomes 86400000. This value, not DATE_MODIFIED, decides the date
                        // group.
                        long modifyDate = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)) * 1000;
                        long dateModified = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)) * 1000;
                        c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN));

                        int width = 0, height = 0;
                        String widthStr = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
                        String heightStr = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
                        // MediaStore's size is used only when both strings are non-empty;
                        // otherwise width, height and duration are all taken from the file through
                        // a retriever.
                        if (!TextUtils.isEmpty(widthStr) && !TextUtils.isEmpty(heightStr)) {
                            width = Integer.parseInt(widthStr);
                            height = Integer.parseInt(heightStr);
                        } else {
                            // mediastore has no size, read it from the file
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(this, Uri.parse(filePath));

                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                            width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                            height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));//duration
                        }

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inDither = false;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        // A micro thumbnail is fetched by row id; this happens before the size
                        // filter below, so it is also fetched for rows that are then dropped.
                        final Bitmap bm =
                                MediaStore.Video.Thumbnails.getThumbnail(
                                        getContentResolver(), fileId,
                                        MediaStore.Video.Thumbnails.MICRO_KIND,
                                        options);


                        VideoItem video = new VideoItem.VideoBuilder(title, filePath, fileSize)
                                .mimeType(mimeType)
                                .height(height)
                                .width(width)
                                .dataFolder(parentFolder)
                                .duration(duration)
                                .lastModified(dateModified)
                                .bitmap(bm)
                                .build();

                        // Rows that fail the existence or size check are built but not added.
                        if (new File(filePath).exists() && width == 1280 && height == 720) {
                            // Videos from the same day share one key; the zero-padded yyyy/MM/dd
                            // format makes reverse string order put later days first.
                            listMultimap.put(Utils.dateToFormat(modifyDate, "yyyy/MM/dd"), video);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        VideoLog.e(TAG, "[QueryVideoFromMediaStore]" + e.toString());
                        VideoLog.e(TAG, "[QueryVideoFromMediaStore] Try to delete problem file");
                    }
                } while (c.moveToNext());
            }
            c.close();
        } else Toast.makeText(this, R.string.permission_required_denied, Toast.LENGTH_SHORT).show();

        return listMultimap;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the foreground notification when the service ends.
        stopForeground(true);
        VideoLog.d(TAG, "QueryDbVideoService finished");
    }
}
