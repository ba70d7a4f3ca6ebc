package com.example.savefromNew.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** Marks a zip file for which a reminder was made. */
@Entity(tableName = "zip_local_notification")
public class ZipLocalNotification {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String name;

    public ZipLocalNotification(String name) {
        this.name = name;
    }
}
