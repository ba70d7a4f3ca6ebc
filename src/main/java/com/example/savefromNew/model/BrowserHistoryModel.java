/*
 * Room row of browser history. The constructor leaves id at 0, which Room's autoGenerate treats as
 * unset and replaces with a new key on insert; name and url are public fields with getters.
 */
package com.example.savefromNew.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A visited page of the in-app browser, kept in Room. */
@Entity(tableName = "browser_history")
public class BrowserHistoryModel {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String name;
    public String url;

    public BrowserHistoryModel(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
