package fi.selbenix.maggio.library.bookmarks;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher;
import fi.selbenix.maggio.library.io.model.AppConfig;

import java.net.MalformedURLException;
import java.net.URL;

public final class BookmarksSetup {
  /** Creates and configures a {@link BookmarksProvider}
   *
   * @param context Context to be used for legacy preferences
   * @param userProfile Profile whose app config holds the bookmarks configuration
   * @param bookmarksAuthorizationTokenRefresher Token refresher for bookmarks, NULL if not enabled
   * @param networking An implementation of {@link AppdataNetworking}
   * @return a {@link BookmarksProvider} instance, or {@code null} if not enabled or if an error occurred during setup
   */
  @Nullable
  public static BookmarksProvider configureBookmarks(@NonNull Context context, @Nullable UserProfile userProfile, @Nullable AuthorizationTokenRefresher bookmarksAuthorizationTokenRefresher, @NonNull AppdataNetworking networking){
    // Bookmarks are enabled only when a token refresher is supplied; without one, or without a
    // profile, no provider is created.
    if(bookmarksAuthorizationTokenRefresher == null) return null;
    if(userProfile == null) return null;

    final AppConfig appConfig = userProfile.getAppConfig();
    if(appConfig == null) return null;
    final BookmarksConfiguration bookmarksConfiguration = appConfig.bookmarksConfiguration;

    if(bookmarksConfiguration == null) return null;

    final String urlString = bookmarksConfiguration.getUrl();

    // A malformed configured URL is printed and swallowed, so setup returns null instead of
    // throwing.
    URL url = null;
    try {
      url = new URL(urlString);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    if(url == null) {
      return null;
    }

    BookmarksProvider bookmarksProvider = new BookmarksProvider(
            url,
            networking,
            AndroidVersionUtils.legacyPreferences(context),
            userProfile,
            bookmarksAuthorizationTokenRefresher);

    // A refresh is triggered before the provider is handed back to the caller.
    bookmarksProvider.refresh();

    return bookmarksProvider;
  }
}
