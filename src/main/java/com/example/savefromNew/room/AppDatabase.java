/*
 * Room database with browser history and three reminder tables for zip files, files and documents,
 * each reached through its own DAO accessor.
 */
package com.example.savefromNew.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.example.savefromNew.model.BrowserHistoryModel;

/**
 * At version 1, any change to these entities needs a version bump.
 */
@Database(entities = {BrowserHistoryModel.class, ZipLocalNotification.class, FileLocalNotification.class,
        DocLocalNotification.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract BrowserHistoryDao browserHistoryDao();

    public abstract ZipLocalNotificationDao zipLocalNotificationDao();

    public abstract FileLocalNotificationDao fileLocalNotificationDao();

    public abstract DocLocalNotificationDao docLocalNotificationDao();
}
