/*
 * Finds a file reminder by name, which is null when none exists, inserts one, and deletes one;
 * delete matches rows by primary key.
 */
package com.example.savefromNew.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface FileLocalNotificationDao {
    @Query("SELECT * FROM file_local_notification WHERE name = :name LIMIT 1")
    FileLocalNotification getByName(String name);

    /** Returns the new row id. */
    @Insert
    long insert(FileLocalNotification notification);

    @Delete
    void delete(FileLocalNotification notification);
}
