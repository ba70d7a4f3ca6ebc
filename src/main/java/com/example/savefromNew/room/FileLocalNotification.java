package com.example.savefromNew.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A file reminder: its row id is the request code of its alarm; time is when the alarm fires. */
@Entity(tableName = "file_local_notification")
public class FileLocalNotification {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String name;
    public int state;
    public long time;

    public FileLocalNotification(String name, int state, long time) {
        this.name = name;
        this.state = state;
        this.time = time;
    }
}
