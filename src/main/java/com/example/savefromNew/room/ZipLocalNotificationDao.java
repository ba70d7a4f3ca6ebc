/*
 * Read-only: looks up a zip reminder by name, null when absent.
 */
package com.example.savefromNew.room;

import androidx.room.Dao;
import androidx.room.Query;

@Dao
public interface ZipLocalNotificationDao {
    @Query("SELECT * FROM zip_local_notification WHERE name = :name LIMIT 1")
    ZipLocalNotification getByName(String name);
}
