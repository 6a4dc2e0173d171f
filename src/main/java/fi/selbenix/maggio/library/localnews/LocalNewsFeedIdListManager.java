/*
 * Persists the local news feed ids as a JSON string array in SharedPreferences and announces each
 * save to subscribers. getIds reads and decodes the stored array on every call. save encodes and
 * stores the ids, then emits the new list through a subject that is exposed only as an Observable.
 */
package fi.selbenix.maggio.library.localnews;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.rxjava.Observable;
import fi.selbenix.rxjava.subjects.PublishSubject;

import java.lang.reflect.Type;
import java.util.List;

import kotlin.collections.ArraysKt;

import org.jetbrains.annotations.NotNull;

public final class LocalNewsFeedIdListManager {
    public static final int $stable = 8;
    @NotNull
    private final Gson gson;
    @NotNull
    private final SharedPreferences preferences;
    @NotNull
    private final PublishSubject<List<String>> updatedIds;
    @NotNull
    private final Observable<List<String>> updatedIdsObservable;

    public LocalNewsFeedIdListManager(@NotNull SharedPreferences preferences) {
        this.preferences = preferences;
        // A PublishSubject replays nothing, so a subscriber only sees saves made after it
        // subscribed.
        PublishSubject<List<String>> create = PublishSubject.create();
        this.updatedIds = create;
        this.updatedIdsObservable = create;
        this.gson = new Gson();
    }

    @NotNull
    public final String[] getIds() {
        // A missing key means the ids were never saved, and that case yields an empty array.
        String idsInJson = this.preferences.getString("richie.local_feed_id_list", null);
        if (idsInJson == null) {
            return new String[0];
        }
        // The anonymous TypeToken subclass captures String[] so that Gson decodes the JSON into
        // that array type.
        Type type = new TypeToken<String[]>() {
        }.getType();
        Object fromJson = this.gson.fromJson(idsInJson, type);
        return (String[]) fromJson;
    }

    @NotNull
    public final Observable<List<String>> getUpdatedIdsObservable() {
        return this.updatedIdsObservable;
    }

    public final void save(@NotNull String[] ids) {
        String idsInJson = this.gson.toJson(ids);
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("richie.local_feed_id_list", idsInJson);
        editor.apply();
        // The emit comes after apply, which updates the in-memory preferences at once, so a
        // subscriber that calls getIds sees the new ids.
        this.updatedIds.onNext(ArraysKt.toList(ids));
    }
}
