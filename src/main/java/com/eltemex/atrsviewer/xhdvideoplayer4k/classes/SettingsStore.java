/*
 * Stores the video player's settings and playback state as key-value pairs in the app's default
 * SharedPreferences, with one setter and often one getter per key. Each method fetches the
 * preferences from the stored context again, so no call order is needed and a value written by one
 * instance is read by any other. Scalars are stored directly, and video lists are stored as JSON
 * text made by Gson. Getters return a fixed fallback when a key has never been written.
 */
package com.eltemex.atrsviewer.xhdvideoplayer4k.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.data.VideoItem;

import java.util.ArrayList;

public class SettingsStore {

    private Context context;
    /**
     * Reassigned by every method, so it only ever holds whatever the latest call fetched; nothing
     * relies on its earlier value.
     */
    private SharedPreferences preferences;
    /**
     * Also overwritten on each write, so each setter builds and flushes its own edit.
     */
    private SharedPreferences.Editor editor;

    /**
     * No preferences are read here; the context is resolved into preferences on each call.
     */
    public SettingsStore(Context context) {
        this.context = context;
    }

    public String getLastBrightness() {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string until setLastBrightness has run once.
        return preferences.getString("last_bright", "");
    }

    public void setViewMode(int mode) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putInt("grid_view", mode);
        // commit writes synchronously and returns a success flag that is dropped here, while the
        // other setters use apply, which updates memory at once and writes to disk in the
        // background.
        editor.commit();
    }

    public void setVideoCurrent(long position) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putLong("video_current", position);
        editor.apply();
    }

    public void setLastBrightness(String value) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString("last_bright", value);
        editor.apply();
    }

    public void setVideoListPrivate(ArrayList<VideoItem> list) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        // The whole list is turned into one JSON string, so each call replaces the earlier list
        // rather than adding to it.
        String jsonString = new Gson().toJson(list);
        editor.putString("video_list_private", jsonString);
        editor.apply();
    }

    public void setAutoPlayNext(boolean value) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putBoolean("next_auto_setting", value);
        editor.apply();
    }

    public String getResumeMode() {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is literally "default", and "Ask" comes back until setResumeMode has stored
        // something else.
        return preferences.getString("default", "Ask");
    }

    public void setVideoPosition(int position) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putInt("video_position", position);
        editor.apply();
    }

    public void setResumeMode(String value) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString("default",value);
        editor.apply();
    }

    public void setVideoList(ArrayList<VideoItem> list) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        String json = new Gson().toJson(list);
        editor.putString("video_list", json);
        editor.apply();
    }

    public void setRememberBrightness(boolean value) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putBoolean("remember_bright", value);
        editor.apply();
    }

    public int getViewMode() {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 is returned when no mode has been stored.
        return preferences.getInt("grid_view", 0);
    }

    public void setOrientation(String screen) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString("screen", screen);
        editor.apply();
    }

    public void setService(boolean value) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putBoolean("service", value);
        editor.apply();
    }

    public void setPrivatePin(String pin) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString("private_pin", pin);
        editor.apply();
    }

    public boolean isAutoPlayNext() {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Auto-play counts as on until it is explicitly set to false.
        return preferences.getBoolean("next_auto_setting", true);
    }

    public void setPrivatePinConfirm(String pin) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        // The key is spelled "private_pin_conform", and getPrivatePinConfirm reads the same
        // spelling; the two must stay identical.
        editor.putString("private_pin_conform", pin);
        editor.apply();
    }

    public boolean isRememberBrightness() {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Brightness is not remembered until set to true.
        return preferences.getBoolean("remember_bright", false);
    }

    public String getOrientation() {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to "landscape" when no orientation was stored.
        return preferences.getString("screen", "landscape");
    }

    public void setVideoDuration(String totalDuration) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString("video_duration", totalDuration);
        editor.apply();
    }

    public String getPrivatePin() {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When unset, this returns the four-letter string "null", not a Java null, so a null check
        // never detects a missing pin.
        return preferences.getString("private_pin", "null");
    }

    public void setVideoTotal(String total) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString("video_total", total);
        editor.apply();
    }

    public String getPrivatePinConfirm() {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Same fallback as getPrivatePin: the text "null" rather than a null reference.
        return preferences.getString("private_pin_conform", "null");
    }

    public void setVideoTitle(String title) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString("video_title", title);
        editor.apply();
    }

    public ArrayList<VideoItem> getVideoListPrivate() {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // The fallback is the JSON for an empty list, so an unset key yields an empty ArrayList
        // instead of null.
        String defaultJson = gson.toJson(new ArrayList<>());
        String storedPrefs = preferences.getString("video_list_private", defaultJson);

        // The anonymous TypeToken subclass keeps the generic type, so Gson builds VideoItem
        // objects rather than generic maps.
        return  gson.fromJson(
                storedPrefs,
                new TypeToken<ArrayList<VideoItem>>() {}.getType());
    }

    public void setSdCardUri(String value) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString("valid_path", value);
        editor.apply();
    }

    public String getSdCardUri() {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty string means no URI has been saved.
        return preferences.getString("valid_path", "");
    }

    public long getVideoCurrent() {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 when no position was stored.
        return preferences.getLong("video_current", 0);
    }

    public ArrayList<VideoItem> getVideoList() {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike getVideoListPrivate, the fallback here is null, and Gson returns null for null
        // input, so callers can get null back.
        String json = preferences.getString("video_list", null);
        return new Gson().fromJson(
                json, new TypeToken<ArrayList<VideoItem>>() {}.getType());
    }

    public int getVideoPosition() {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 when no position was stored.
        return preferences.getInt("video_position", 0);
    }

}
