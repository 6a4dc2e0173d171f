/*
 * Builds authenticated HTTP requests for list endpoints: a GET on the base URL for all lists, and
 * a PUT or DELETE on baseUrl/list/item. Each build calls the JWT provider again to make a Bearer
 * Authorization header, so a missing token surfaces as AuthenticationNotFoundException when the
 * request is built, not when it is sent. The base URL is parsed once into a Uri that later path
 * segments are appended to.
 */
package fi.selbenix.maggio.library.bookshelflist;

import android.net.Uri;

import androidx.annotation.NonNull;

import fi.selbenix.common.rx.UrlDownloadRequest;
import fi.selbenix.common.urldownload.ContentType;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.maggio.library.entitlements.Jwt;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import kotlin.jvm.functions.Function0;

import kotlinx.serialization.json.Json;

/**
 * Construct API request data
 */
public final class ListApi {
  private final String baseUrl;
  private final Json jsonSerialization;
  private final Function0<String> jwtProvider;
  private final Uri uri;

  public ListApi(String baseUrl, Json jsonSerialization, Function0<String> jwtProvider) {
    this.baseUrl = baseUrl;
    this.jsonSerialization = jsonSerialization;
    this.jwtProvider = jwtProvider;

    this.uri = Uri.parse(this.baseUrl);
  }

  /**
   * The token is read on every call; a null token and a token whose parsed subject is null both
   * count as absent and throw.
   */
  private Map<String, String> headers() throws AuthenticationNotFoundException {
    final String jwt = jwtProvider.invoke();
    final Jwt jwtParsed;
    if(jwt != null) {
      final Jwt jwtUnparsed = new Jwt(jwt);
      jwtParsed = jwtUnparsed.getSub() == null ? null : jwtUnparsed;
    } else {
      jwtParsed = null;
    }
    if (jwtParsed != null) {
      return Collections.singletonMap("Authorization", "Bearer " + jwtParsed.getJwt());
    } else {
      throw new AuthenticationNotFoundException();
    }
  }

  @NonNull
  public final UrlDownloadRequest getAllRequest() throws AuthenticationNotFoundException, MalformedURLException {
    // Arguments are evaluated left to right, so a malformed base URL throws MalformedURLException
    // before the token provider is called.
    return new UrlDownloadRequest(new URL(this.baseUrl), URLDownload.RequestMethod.GET, headers(), null, false, null, null, null, null);
  }

  public final UrlDownloadRequest addRequest(@NonNull String list, @NonNull String item, @NonNull Map<String, ?> body) throws AuthenticationNotFoundException, MalformedURLException {
    final Uri.Builder builder = this.uri.buildUpon();
    // appendPath encodes each segment, so a list name containing a slash stays one segment; a base
    // path /lists with list fav and item 42 gives /lists/fav/42.
    builder.appendPath(list);
    builder.appendPath(item);
    String urlStr = builder.build().toString();

    ContentType type = body.isEmpty() ? null : ContentType.JSON;

    if (body.isEmpty()) {
      // An empty body sends a PUT with no payload and no content type.
      return new UrlDownloadRequest(new URL(urlStr), URLDownload.RequestMethod.PUT, headers(), null, false, type, null, null, null);
    }

    // No serializer can be resolved for the star-projected properties map, so non-empty bodies fail here.
    throw new IllegalArgumentException("Star projections in type arguments are not allowed, but had kotlin.collections.Map<kotlin.String, *>");
  }

  @NonNull
  public final UrlDownloadRequest deleteRequest(@NonNull String list, @NonNull String item) throws AuthenticationNotFoundException, MalformedURLException {
    final Uri.Builder builder = this.uri.buildUpon();
    builder.appendPath(list);
    builder.appendPath(item);
    String urlStr = builder.build().toString();

    return new UrlDownloadRequest(new URL(urlStr), URLDownload.RequestMethod.DELETE, headers(), null, false, null, null, null, null);
  }
}
