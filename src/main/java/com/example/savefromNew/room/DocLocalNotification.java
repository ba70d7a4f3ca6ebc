package com.example.savefromNew.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** Marks a document for which a reminder was already made. */
@Entity(tableName = "doc_local_notification")
public class DocLocalNotification {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String name;

    public DocLocalNotification(String name) {
        this.name = name;
    }
}
