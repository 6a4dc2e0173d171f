package fi.selbenix.maggio.library.bookshelflist;

import fi.selbenix.common.rx.UrlDownloadRequest;
import fi.selbenix.common.rx.UrlDownloadResponse;
import fi.selbenix.common.rx.UrlSingleFactory;
import fi.selbenix.rxjava.Single;
import fi.selbenix.rxjava.SingleSource;

import java.net.MalformedURLException;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;

/**
 * Run network and data parsing operations
 */
public final class ListApiNetworking {
  /**
   * Auth and URL errors are thrown while making a request, before any Single exists; failures
   * after that are emitted as Failure.
   */
  private final ListApi api;
  private final UrlSingleFactory requestFactory;
  private final ListApiParser bookshelfListParser;

  public ListApiNetworking(ListApi api, UrlSingleFactory requestFactory, ListApiParser bookshelfListParser) {
    this.api = api;
    this.requestFactory = requestFactory;
    this.bookshelfListParser = bookshelfListParser;
  }

  /**
   * Throws rather than emitting when no JWT is available, so callers must handle this before
   * calling getAll.
   */
  public final UrlDownloadRequest makeGetAllRequest() throws AuthenticationNotFoundException, MalformedURLException {
    return api.getAllRequest();
  }

  public final UrlDownloadRequest makeAddRequest(Operation.Add op) throws AuthenticationNotFoundException, MalformedURLException {
    return api.addRequest(op.getList(), op.getItem(), op.getBody());
  }

  public final UrlDownloadRequest makeDeleteRequest(Operation.Delete op) throws AuthenticationNotFoundException, MalformedURLException {
    return api.deleteRequest(op.getList(), op.getItem());
  }

  /**
   * Execute a network request for {@code operation}.
   *
   * Succesful requests return an instance of the {@code Unit} object.
   *
   * Failed requests map the failure to an instance of {@code Failure}.
   *
   * Only {@code UrlDownloadResponse.Memory} responses are expected.
   */
  public final Single<Unit> add(Operation.Add operation, UrlDownloadRequest request) {
    final Function1<Throwable, SingleSource<UrlDownloadResponse.Memory>> requestError = throwable ->
        Single.error(new Failure.NetworkError(operation, Objects.requireNonNull(throwable)));

    // Any 2xx status counts as success, e.g. 200 or 204; every other status becomes BadStatus.
    final Function1<UrlDownloadResponse.Memory, Single<Unit>> ifOK = map -> map.getStatusCode() >= 200 && map.getStatusCode() < 300 ?
        Single.just(Unit.INSTANCE)
        : Single.error(new Failure.BadStatus(operation, map.getStatusCode()));

    // onErrorResumeNext runs before flatMap, so only transport errors become NetworkError, and a
    // BadStatus from the status check is not wrapped again.
    return requestFactory.makeMemorySingle(request)
        .onErrorResumeNext(requestError::invoke)
        .flatMap(ifOK::invoke);
  }

  /**
   * Execute a network request for {@code operation}.
   *
   * Succesful requests return an instance of the {@code Unit} object.
   *
   * Failed requests map the failure to an instance of {@code Failure}.
   *
   * Only {@code UrlDownloadResponse.Memory} responses are expected.
   */
  public final Single<Unit> delete(Operation.Delete operation, UrlDownloadRequest request) {
    final Function1<Throwable, SingleSource<UrlDownloadResponse.Memory>> requestError = throwable ->
            Single.error(new Failure.NetworkError(operation, Objects.requireNonNull(throwable)));

    // Same 2xx rule as for add.
    final Function1<UrlDownloadResponse.Memory, Single<Unit>> ifOK = map -> map.getStatusCode() >= 200 && map.getStatusCode() < 300 ?
            Single.just(Unit.INSTANCE)
            : Single.error(new Failure.BadStatus(operation, map.getStatusCode()));

    return requestFactory.makeMemorySingle(request)
            .onErrorResumeNext(requestError::invoke)
            .flatMap(ifOK::invoke);
  }

  /**
   * Execute the network request for fetching all lists.
   *
   * Succesful requests return the parsed data and its string representation.
   *
   * Failed requests map the failure to an instance of {@code Failure}.
   *
   * Only {@code UrlDownloadResponse.Memory} responses are expected.
   */
  public final Single<ListApiDataContainer> getAll(UrlDownloadRequest request) {
    // Errors are tagged with the GetAll singleton because this request has no per-item operation.
    final Function1<Throwable, SingleSource<UrlDownloadResponse.Memory>> requestError = throwable ->
        Single.error(new Failure.NetworkError(Operation.GetAll.INSTANCE, Objects.requireNonNull(throwable)));

    final Function1<UrlDownloadResponse.Memory, Single<ListApiDataContainer>> ifOk = map -> {
      // Only exactly 200 is accepted here, unlike add and delete, so a 204 yields BadStatus.
      if (map.getStatusCode() == 200) {
        try {
          // The body is decoded as UTF-8, and the raw string is kept alongside the parsed data.
          final String data = new String(map.getBytes(), Charsets.UTF_8);
          // A payload that the parser refuses is reported as BadData and not cached.
          final ListApiData parsed = bookshelfListParser.parse(data);
          return Single.just(new ListApiDataContainer(parsed, data));
        } catch (Exception e) {
          return Single.error(new Failure.BadData(Operation.GetAll.INSTANCE, e));
        }
      } else {
        return Single.error(new Failure.BadStatus(Operation.GetAll.INSTANCE, map.getStatusCode()));
      }
    };

    return requestFactory.makeMemorySingle(request)
        .onErrorResumeNext(requestError::invoke)
        .flatMap(ifOk::invoke);
  }
}
