/*
 * Saves and loads the video table, mapping the Video.Type enum to the integer video_type column.
 * Saving clears the table and inserts each video with a generated key. Loading returns every row
 * as a Video, rebuilding the type from that integer.
 */
package com.welbenia.goodfeet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welbenia.goodfeet.models.Video;
import com.welbenia.goodfeet.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class VideoController extends DBController{
    private static final String TAG = VideoController.class.getSimpleName();

    public VideoController(Context context) {
        super(context);
    }

    /**
     * An empty list still clears the table, leaving no videos stored.
     */
    public void saveVideo(List<Video> videos) {
        Logger.d(TAG, "Save video to database, total: " + videos.size());

        // clear table_video
        mDatabase.delete(DBHelper.TABLE_VIDEO, null, null);

        for (Video video : videos) {
            ContentValues values = new ContentValues();
            values.put(DBHelper.COLUMN_VIDEO_TITLE, video.getTitle());
            values.put(DBHelper.COLUMN_VIDEO_THUMB, video.getThumb());
            values.put(DBHelper.COLUMN_VIDEO_URL, video.getUrl());
            // VIDEO is stored as 0 and any other type as 1.
            values.put(DBHelper.COLUMN_VIDEO_TYPE, video.getType() == Video.Type.VIDEO ? 0 : 1);
            long ret = mDatabase.insert(DBHelper.TABLE_VIDEO, null, values);
            Logger.d(TAG, "Insert " + values.toString() + " to " + DBHelper.TABLE_VIDEO + " result: " + ret);
        }
    }

    public List<Video> getVideos() {
        Logger.d(TAG, "Query videos from database");
        List<Video> videos = new ArrayList<>();
        String[] columns = new String[] {DBHelper.COLUMN_VIDEO_TITLE, DBHelper.COLUMN_VIDEO_THUMB, DBHelper.COLUMN_VIDEO_URL, DBHelper.COLUMN_VIDEO_TYPE};
        Cursor cursor = mDatabase.query(DBHelper.TABLE_VIDEO, columns, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Video video = new Video();
            video.setTitle(cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_VIDEO_TITLE)));
            video.setThumb(cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_VIDEO_THUMB)));
            video.setUrl(cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_VIDEO_URL)));
            // Reading reverses the mapping: 0 gives VIDEO and any other value gives WEB. Rows that
            // got video_type from the upgrade's DEFAULT 0 therefore load as VIDEO, and any
            // non-VIDEO type saved as 1 loads back as WEB.
            video.setType(cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_VIDEO_TYPE)) == 0 ? Video.Type.VIDEO : Video.Type.WEB);
            Logger.d(TAG, "Query video from database: " + video.toString());
            videos.add(video);
            cursor.moveToNext();
        }
        cursor.close();
        return videos;
    }
}
