package com.example.savefromNew.service;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The downloader API (getHtml: the answer page for a page URL) and the geo lookup (getGeo: a country code).
 */
public interface HTMLService {

    @GET("geo")
    Call<String> getGeo();

    @GET("info")
    Call<String> getHtml(@Query("url") String url, @Query("submit") String submit, @Query("new") int isNew,
                         @Query("lang") String lang, @Query("app") String app);
}
