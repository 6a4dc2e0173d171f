/*
 * Reports how much disk space downloaded editions use, either for all of them or for one edition
 * picked by its UUID. Each public method hands the work to the background executor. There the
 * issues cache directory is resolved from the context and storage option, and folder sizes are
 * measured. The result is then posted to the main-thread executor, so completions run on that
 * executor and not on the caller's thread. When the directory or the edition folder cannot be
 * found, the completion gets 0 rather than an error.
 */
package fi.selbenix.editions.internal;

import android.content.Context;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.EditionsDiskUsageProvider;
import fi.selbenix.editions.internal.util.DataStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class EditionsDiskUsageProviderImpl implements EditionsDiskUsageProvider {
    public static final int $stable = 8;
    private final Executor backgroundExecutor;
    private final Context context;
    private final Executor mainThreadExecutor;
    private final StorageOption storageLocation;

    public EditionsDiskUsageProviderImpl(Context context, StorageOption storageLocation, Executor mainThreadExecutor, Executor backgroundExecutor) {
        this.context = context;
        this.storageLocation = storageLocation;
        this.mainThreadExecutor = mainThreadExecutor;
        this.backgroundExecutor = backgroundExecutor;
    }

    /**
     * Lists the absolute paths of the immediate subdirectories of the given directory, skipping
     * plain files. Returns an empty list when the directory is null or missing, or when listFiles
     * returns null because the path cannot be listed.
     */
    private final List<String> onDiskEditionPaths(File file) {
        List<String> list;
        List list2;
        if (file != null && file.exists()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                ArrayList arrayList = new ArrayList();
                for (File child : listFiles) {
                    if (child.isDirectory()) {
                        arrayList.add(child);
                    }
                }
                ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    arrayList2.add(((File) it.next()).getAbsolutePath());
                }
                return arrayList2;
            }
            list2 = EmptyList.INSTANCE;
            return list2;
        }
        list = EmptyList.INSTANCE;
        return list;
    }

    /**
     * Background body of the total-usage query: it sizes the whole cache directory in one call
     * rather than summing the per-edition folders from onDiskEditionPaths.
     */
    private static final void totalDiskUsageByDownloadedEditionsInBytes$lambda$0(EditionsDiskUsageProviderImpl editionsDiskUsageProviderImpl, Function1 completion) {
        File issuesCacheDir = DataStorage.issuesCacheDir(editionsDiskUsageProviderImpl.context, editionsDiskUsageProviderImpl.storageLocation);
        if (issuesCacheDir != null) {
            long folderSize = Helpers.getFolderSize(issuesCacheDir);
            // folderSize is computed here on the background thread; only the callback is posted to
            // the main-thread executor.
            editionsDiskUsageProviderImpl.mainThreadExecutor.execute(() -> totalDiskUsageByDownloadedEditionsInBytes$lambda$0$0(completion, folderSize));
        } else {
            // With no cache directory nothing has been downloaded, so the completion gets 0.
            editionsDiskUsageProviderImpl.mainThreadExecutor.execute(() -> totalDiskUsageByDownloadedEditionsInBytes$lambda$0$1(completion));
        }
    }

    private static final void totalDiskUsageByDownloadedEditionsInBytes$lambda$0$0(Function1 completion, long size) {
        completion.invoke(Long.valueOf(size));
    }

    private static final void totalDiskUsageByDownloadedEditionsInBytes$lambda$0$1(Function1 completion) {
        completion.invoke(0L);
    }

    /**
     * Background body of the per-edition query. It matches the edition by substring: the UUID's
     * string form must appear somewhere in a subdirectory's absolute path, such as a folder named
     * after the id. The first match in listFiles order wins.
     */
    private static final void diskUsageByDownloadedEdition$lambda$0(EditionsDiskUsageProviderImpl editionsDiskUsageProviderImpl, UUID uuid, Function1 completion) {
        File issuesCacheDir = DataStorage.issuesCacheDir(editionsDiskUsageProviderImpl.context, editionsDiskUsageProviderImpl.storageLocation);
        if (issuesCacheDir != null) {
            Iterator<String> it = editionsDiskUsageProviderImpl.onDiskEditionPaths(issuesCacheDir).iterator();
            String obj;
            // Find the first edition directory whose path contains the edition id
            while (true) {
                if (!it.hasNext()) {
                    obj = null;
                    break;
                }
                String path = it.next();
                String editionIdString = uuid.toString();
                // The match is case-sensitive (ignoreCase is false), and UUID.toString gives
                // lowercase hex, so a folder named with uppercase hex would not match.
                if (StringsKt.contains(path, editionIdString, false)) {
                    obj = path;
                    break;
                }
            }
            String editionPath = obj;
            if (editionPath != null) {
                long folderSize = Helpers.getFolderSize(new File(editionPath));
                editionsDiskUsageProviderImpl.mainThreadExecutor.execute(() -> diskUsageByDownloadedEdition$lambda$0$1(completion, folderSize));
            } else {
                // A missing edition folder here and a missing cache directory below both report 0,
                // so callers cannot tell an undownloaded edition from an empty one.
                editionsDiskUsageProviderImpl.mainThreadExecutor.execute(() -> diskUsageByDownloadedEdition$lambda$0$2(completion));
            }
        } else {
            editionsDiskUsageProviderImpl.mainThreadExecutor.execute(() -> diskUsageByDownloadedEdition$lambda$0$3(completion));
        }
    }

    private static final void diskUsageByDownloadedEdition$lambda$0$1(Function1 completion, long size) {
        completion.invoke(Long.valueOf(size));
    }

    private static final void diskUsageByDownloadedEdition$lambda$0$2(Function1 completion) {
        completion.invoke(0L);
    }

    private static final void diskUsageByDownloadedEdition$lambda$0$3(Function1 completion) {
        completion.invoke(0L);
    }

    @Override
    public void diskUsageByDownloadedEdition(UUID uuid, Function1 completion) {
        // Returns at once; the size arrives later through completion on the main-thread executor.
        this.backgroundExecutor.execute(() -> diskUsageByDownloadedEdition$lambda$0(this, uuid, completion));
    }

    @Override
    public void totalDiskUsageByDownloadedEditionsInBytes(Function1 completion) {
        this.backgroundExecutor.execute(() -> totalDiskUsageByDownloadedEditionsInBytes$lambda$0(this, completion));
    }
}
