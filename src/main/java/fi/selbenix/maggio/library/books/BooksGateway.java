/*
 * Gives guarded access to the book library controller and the live audio player held by Provider.
 * Each one counts as absent unless Dependencies reports books enabled, its Provider slot is set,
 * and the stored value is non-null.
 */
package fi.selbenix.maggio.library.books;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.booklibraryui.liveaudio.LiveAudioPlayer;
import fi.selbenix.maggio.library.Dependencies;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.rxjava.Single;

public class BooksGateway {

  public static boolean hasBookLibraryController() {
    // The books flag is checked first, and get() is only reached after isSet() confirms the slot
    // was filled.
    if(!Dependencies.INSTANCE.getHasBooks()) return false;
    if(!Provider.INSTANCE.getBookLibraryController().isSet()) return false;
    return Provider.INSTANCE.getBookLibraryController().get() != null;
  }

  @Nullable
  public static BookLibraryController bookLibraryController() {
    if (hasBookLibraryController()) {
      return Provider.INSTANCE.getBookLibraryController().get();
    } else {
      return null;
    }
  }

  /**
   * Emits true if the `BookLibraryController` is available from the `Provider` and books are
   * enabled in `Dependencies`. Otherwise, emits false.
   */
  @NonNull
  public static Single<Boolean> hasBookLibraryControllerSingle() {
    // Each value the slot's Single emits is discarded and replaced by a fresh call to
    // hasBookLibraryController, so a disabled books flag still yields false.
    return Provider.INSTANCE.getBookLibraryController().getSingle().map(optional -> {
      return BooksGateway.hasBookLibraryController();
    });
  }

  public static boolean hasLiveAudioPlayer() {
    if(!Dependencies.INSTANCE.getHasBooks()) return false;
    if(!Provider.INSTANCE.getLiveAudioPlayer().isSet()) return false;

    return Provider.INSTANCE.getLiveAudioPlayer().get() != null;
  }

  @Nullable
  public static LiveAudioPlayer liveAudioPlayer() {
    if(hasLiveAudioPlayer()) {
      return Provider.INSTANCE.getLiveAudioPlayer().get();
    } else {
      return null;
    }
  }
}
