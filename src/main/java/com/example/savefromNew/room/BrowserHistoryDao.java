package com.example.savefromNew.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.example.savefromNew.model.BrowserHistoryModel;

import java.util.List;

@Dao
public interface BrowserHistoryDao {
    @Query("SELECT * FROM browser_history WHERE url = :url LIMIT 1")
    BrowserHistoryModel getByUrl(String url);

    @Insert
    void insert(BrowserHistoryModel model);

    @Delete
    void delete(BrowserHistoryModel model);

    /** In insertion order, oldest first; BrowserFragment reverses it to show the newest on top. */
    @Query("SELECT * FROM browser_history ORDER BY id")
    List<BrowserHistoryModel> getAll();
}
