/*
 * Looks up a document reminder marker by name, which is null when absent, and inserts new ones.
 */
package com.example.savefromNew.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface DocLocalNotificationDao {
    @Query("SELECT * FROM doc_local_notification WHERE name = :name LIMIT 1")
    DocLocalNotification getByName(String name);

    @Insert
    void insert(DocLocalNotification notification);
}
