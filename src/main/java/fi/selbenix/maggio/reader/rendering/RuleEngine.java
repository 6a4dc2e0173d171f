package fi.selbenix.maggio.reader.rendering;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Orders and runs the rendering operations of each issue.
 * Issue priorities are:
 * - Issue currently being read
 * - Downloading issue(s) whose mandatory pages are not processed yet
 * - Other downloading issue(s)
 *
 * Operation priorities of the issue being read are determined by:
 * - First the current orientation
 * - Then the positions of the operations' pages relative to the visible pages
 * - Then if there are ties insert order of operations is used
 *
 * Operations have an associated "intra page priority". Within one page lower intra page priority is higher prio.
 * If there are ties when ordering ops by page, intra page priority is used. If there are still ties, insert order decides.
 *
 * Operations of other issues are ordered by their distance from the first page.
 *
 * mIssueIDPriorityList:
 *  - contains the issue IDs in the order described above
 *  - rebuilt every time the reading or downloading state of an issue changes
 *
 * mOperationPriorityQueues:
 * - map which contains all issue specific priority queues
 * - stored by the issue ID for quick lookup
 */
public class RuleEngine {

    /**
     * The operation queues, issue lists and executing set are read and changed on this handler's
     * thread. Most public methods post here instead of touching that state directly.
     */
    private final Handler mInternalQueue;
    /**
     * Operations run on their own thread, so a long operation never holds up reprioritization on
     * the internal queue.
     */
    private final Handler mOperationsBackgroundQueue;
    private final Handler mMainThreadHandler;

    public enum ViewMode {
        UNKNOWN,
        PAGES,
        PAGES_ZOOMED,
        TOC_GRID
    }

    private final int mMaxConcurrentOperations;

    private final List<WeakReference<IssueRenderingLifecycleListener>> mRenderingLifecycleListeners = new ArrayList<>();

    private String mCurrentlyReadingIssueID;
    private int[] mVisiblePages;
    private Orientation mCurrentOrientation;
    private ViewMode mViewMode;

    private final HashMap<String, ArrayList<Operation>> mOperationPriorityQueues = new HashMap<>();
    private LinkedHashSet<String> mIssueIDPriorityList = new LinkedHashSet<>();
    private final ArrayList<String> mDownloadingIssues = new ArrayList<>();
    private final ArrayList<String> mIssuesWithMandatoryPagesProcessed = new ArrayList<>();
    private final ArrayList<Operation> mExecutingOperations = new ArrayList<>();

    public RuleEngine() {
        // Each engine starts two threads of its own, named after toString() so they can be told
        // apart.
        HandlerThread mInternalQueueThread = new HandlerThread(toString() + ".internal");
        mInternalQueueThread.start();
        mInternalQueue = new Handler(mInternalQueueThread.getLooper());

        HandlerThread mOperationsBackgroundQueueThread = new HandlerThread(toString() + ".operations");
        mOperationsBackgroundQueueThread.start();
        mOperationsBackgroundQueue = new Handler(mOperationsBackgroundQueueThread.getLooper());

        mMainThreadHandler = AndroidVersionUtils.mainLooperHandler();

        // Only one operation runs at a time. startNextOperation returns early while
        // mExecutingOperations holds this many.
        mMaxConcurrentOperations = 1;
        mViewMode = ViewMode.UNKNOWN;

        // setThreadPriority changes the calling thread, so it has to run on each handler thread
        // itself.
        mInternalQueue.post(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        });

        mOperationsBackgroundQueue.post(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        });
    }

    /**
     * Add an operation to the engine.
     * The operation is always added at "the end of the queue", because it
     * is prioritized based on e.g. intra page priority and page mode.
     */
    public void addOperation(Operation operation) {
        // Posted so the queue is only changed on the internal thread.
        mInternalQueue.post(() -> {
            addOperationInternal(operation);
        });
    }

    public void addRenderingLifecycleListener(IssueRenderingLifecycleListener listener) {
        Assertions.assertMainThread();
        // Held weakly, so the engine does not keep listeners alive. Cleared references are skipped
        // when notifying.
        mRenderingLifecycleListeners.add(new WeakReference<>(listener));
    }

    public void downloadBegan(String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");
            // Removing before adding keeps one entry per issue. A restarted download moves to the
            // end of the download order.
            mDownloadingIssues.remove(issueID);
            mDownloadingIssues.add(issueID);
            reprioritizeIssues();
        });
    }

    public void downloadDidEnd(String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");
            mDownloadingIssues.remove(issueID);
            // The issue being read keeps its queued operations after its download ends. Any other
            // issue has them cancelled and dropped.
            if (mCurrentlyReadingIssueID == null || !mCurrentlyReadingIssueID.equals(issueID)) {
                removeIssue(issueID);
            }
            reprioritizeIssues();
            // A finished download can free a slot for the next issue in the priority list.
            startNextOperation();
        });
    }

    public void mandatoryPagesProcessed(String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");
            mIssuesWithMandatoryPagesProcessed.add(issueID);
            reprioritizeIssues();
        });
    }

    public void processingBegan(String issueID) {
        // Listeners may only be called on the main thread.
        mMainThreadHandler.post(() -> {
            notifyLifecycleListenersRenderingContextDidBeginForIssue(issueID);
        });
    }

    public void removeRenderingLifecycleListener(IssueRenderingLifecycleListener listener) {
        Assertions.assertMainThread();
        WeakReference<IssueRenderingLifecycleListener> ref = null;
        for (WeakReference<IssueRenderingLifecycleListener> r : mRenderingLifecycleListeners) {
            // Listeners are matched by identity, not equals().
            if (listener == r.get()) {
                ref = r;
                break;
            }
        }
        if (ref != null) {
            ref.clear();
            mRenderingLifecycleListeners.remove(ref);
        }
    }

    public void setCurrentOrientation(Orientation orientation) {
        mInternalQueue.post(() -> {
            Log.info("orientation '" + orientation + "'.");
            // An unchanged orientation leaves the current order as it is.
            if (mCurrentOrientation == orientation) {
                return;
            }
            mCurrentOrientation = orientation;
            reprioritizeOperationsForCurrentlyReadingIssue();
            //Did not call start next op as there is no new op just possibly changed order of the handled ones
        });
    }

    public void setCurrentlyReadingIssue(String currentlyReadingIssueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + currentlyReadingIssueID + "'.");
            if (currentlyReadingIssueID != null) {
                // The issue being read counts as having its mandatory pages processed.
                mIssuesWithMandatoryPagesProcessed.add(currentlyReadingIssueID);
                ArrayList<Operation> operations = mOperationPriorityQueues.get(currentlyReadingIssueID);
                if (operations == null) {
                    operations = new ArrayList<>();
                    mOperationPriorityQueues.put(currentlyReadingIssueID, operations);
                }
            } else {
                //User closed issue
                if (mCurrentlyReadingIssueID != null && !mDownloadingIssues.contains(mCurrentlyReadingIssueID)) {
                    // Closing an issue cancels its queue unless it is still downloading. A
                    // downloading issue keeps being processed in the background.
                    removeIssue(mCurrentlyReadingIssueID);
                }
            }
            mCurrentlyReadingIssueID = currentlyReadingIssueID;
            reprioritizeIssues();
            reprioritizeOperationsForCurrentlyReadingIssue();
            startNextOperation();
        });
    }

    public void setViewMode(ViewMode viewMode) {
        mInternalQueue.post(() -> {
            mViewMode = viewMode;
        });
    }

    public void setVisiblePages(int[] updatedArray) {
        // Copied before posting, so later changes to the caller's array do not reach the posted
        // work.
        int[] visiblePages = updatedArray.clone();
        mInternalQueue.post(() -> {
            // Visible pages only make sense for the issue being read.
            Assertions.assertTrue(mCurrentlyReadingIssueID != null);

            StringBuilder builder = new StringBuilder("[ ");
            for (int i = 0; i < visiblePages.length; i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(visiblePages[i]);
            }
            builder.append(" ]");
            Log.info("setVisiblePages '" + builder + "'.");

            mVisiblePages = visiblePages;
            reprioritizeOperationsForCurrentlyReadingIssue();
        });
    }

    /**
     * Inserts operation at "the end of the queue", but prioritization is based on e.g. intra page priority and page mode.
     */
    private void addOperationInternal(Operation operation) {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        String issueID = operation.getIssueID();
        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
        if (operations == null) {
            operations = new ArrayList<>();
            mOperationPriorityQueues.put(issueID, operations);
        }
        operations.add(operation); // IMPORTANT: this keeps the array ordered by insert order. If you change this, fix code below.

        // The issue being read is ordered by visible pages. Other issues are ordered by distance
        // from the first page.
        if (issueID.equals(mCurrentlyReadingIssueID)) {
            reprioritizeOperationsForCurrentlyReadingIssue();
        } else {
            reprioritizeOperationsForProcessingOrPreparingIssue(issueID);
        }

        startNextOperation();
    }

    /*
     * === Reprioritizations ===
     */

    public static abstract class Function<T> {
        public abstract T function(T value);
    }

    private static int compare(int a, int b) {
        // Negative when a comes first, zero on a tie, positive otherwise.
        return a - b;
    }

    private void notifyLifecycleListeners(LinkedHashSet<String> issueIDsBegun, LinkedHashSet<String> issueIDsEnded) {
        // Ended contexts are reported before begun ones.
        for (String issueID : issueIDsEnded) {
            notifyLifecycleListenersRenderingContextDidEndForIssue(issueID);
        }
        for (String issueID : issueIDsBegun) {
            notifyLifecycleListenersRenderingContextDidBeginForIssue(issueID);
        }
    }

    private void notifyLifecycleListenersRenderingContextDidBeginForIssue(String issueID) {
        Assertions.assertMainThread();
        for (WeakReference<IssueRenderingLifecycleListener> reference : mRenderingLifecycleListeners) {
            IssueRenderingLifecycleListener listener = reference.get();
            if (listener != null) {
                listener.issueRenderingContextDidBeginForIssue(issueID);
            }
        }
    }

    private void notifyLifecycleListenersRenderingContextDidEndForIssue(String issueID) {
        Assertions.assertMainThread();
        for (WeakReference<IssueRenderingLifecycleListener> reference : mRenderingLifecycleListeners) {
            IssueRenderingLifecycleListener listener = reference.get();
            if (listener != null) {
                listener.issueRenderingContextDidEndForIssue(issueID);
            }
        }
    }

    private void removeIssue(String issueID) {
        // Only queued operations are cancelled. A running operation has already been taken off
        // this list.
        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
        if (operations != null) {
            for (Operation operation : operations) {
                operation.cancel();
            }
        }
        mOperationPriorityQueues.remove(issueID);
        mIssuesWithMandatoryPagesProcessed.removeAll(Collections.singletonList(issueID));
    }

    /**
     * This decides the priority based on the following factors:
     * 1) is the issue the one currently being read by user
     * 2) is the issue currently downloading with its mandatory pages not processed yet
     * 3) is the issue currently downloading, in the order the downloads began
     */
    private void reprioritizeIssues() {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        // Example: reading A, downloading [B, C], only B has mandatory pages processed. The result
        // is [A, C, B]. If A is also downloading, it stays first because the set keeps the first
        // insert.
        LinkedHashSet<String> updatedIssueIDPriorityList = new LinkedHashSet<>();

        //1) = first prio = current one being read
        if (mCurrentlyReadingIssueID != null) {
            updatedIssueIDPriorityList.add(mCurrentlyReadingIssueID);
        }

        //2) prio = downloading and mandatory pages not processed yet
        for (String issue : mDownloadingIssues) {
            if (!mIssuesWithMandatoryPagesProcessed.contains(issue)) {
                updatedIssueIDPriorityList.add(issue);
            }
        }
        //Add the remaining downloading issues in order to updated list
        updatedIssueIDPriorityList.addAll(mDownloadingIssues);

        // Example: old list [A, B], new list [B, C]. Then begun = [C] and ended = [A].
        LinkedHashSet<String> issueIDsBegun = new LinkedHashSet<>(updatedIssueIDPriorityList);
        issueIDsBegun.removeAll(mIssueIDPriorityList);
        LinkedHashSet<String> issueIDsEnded = new LinkedHashSet<>(mIssueIDPriorityList);
        issueIDsEnded.removeAll(updatedIssueIDPriorityList);

        //Notify after reprioritization which issues should BEGIN or END their rendering contexts
        if (issueIDsBegun.size() > 0 || issueIDsEnded.size() > 0) {
            // Posted because listeners require the main thread.
            mMainThreadHandler.post(() -> {
                notifyLifecycleListeners(issueIDsBegun, issueIDsEnded);
            });
        }

        mIssueIDPriorityList = updatedIssueIDPriorityList;
    }

    private void reprioritizeOperationsForCurrentlyReadingIssue() {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> operations = mOperationPriorityQueues.get(mCurrentlyReadingIssueID);
        // Without visible pages nothing is resorted, so the queue keeps its current order.
        if (operations == null || operations.size() == 0 || mVisiblePages == null || mVisiblePages.length == 0) {
            return;
        }

        final Function<Integer> distanceFromVisible;
        if (mViewMode == ViewMode.TOC_GRID) {
            distanceFromVisible = new Function<Integer>() {
                @Override
                public Integer function(Integer value) {
                    // Visible pages get their position in mVisiblePages. Example: visible [4, 5,
                    // 6] gives page 5 the value 1 and page 2 the value 3 + 2 = 5.
                    int index = -1;
                    for (int i = 0; i < mVisiblePages.length; i++) {
                        if (value.intValue() == mVisiblePages[i]) {
                            index = i;
                            break;
                        }
                    }

                    if (index != -1) {
                        return Integer.valueOf(index);
                    }
                    // pages not visible go after all visible ones
                    return Integer.valueOf(mVisiblePages.length + value.intValue());
                }
            };
        } else {
            distanceFromVisible = new Function<Integer>() {
                @Override
                public Integer function(Integer value) {
                    // The smallest distance to any visible page. Example: visible [4, 5] gives
                    // page 8 the value 3.
                    int closestDistance = Integer.MAX_VALUE;
                    for (int i : mVisiblePages) {
                        if (value.intValue() == i) {
                            return Integer.valueOf(0);
                        }

                        int distance = Math.abs(i - value.intValue());
                        if (distance < closestDistance) {
                            closestDistance = distance;
                        }
                    }
                    return Integer.valueOf(closestDistance);
                }
            };
        }

        // Collections.sort is stable, so ties keep the insert order that addOperationInternal
        // builds.
        Collections.sort(operations, (o1, o2) -> {
            // With spreads and ad pages involved, orientation does not decide the order on its own
            boolean allowSortByIntraPage = false;

            // For a spread layout issue where either page has an ad, the orientation-first rule is
            // skipped. Operations on the same page then put landscape first.
            if (o1.getIssue().usesSpreadLayout() && (o1.getPage().getAdID() != null || o2.getPage().getAdID() != null)) {
                allowSortByIntraPage = true;
            }

            if (o1.getOrientation() != o2.getOrientation() && !allowSortByIntraPage) {
                // ops matching the current orientation go first
                if (o1.getOrientation() == mCurrentOrientation) {
                    return -1;
                }
                return 1;
            }

            if (allowSortByIntraPage && o1.getPageIndex() == o2.getPageIndex()) {
                // same page: landscape ops go first
                if (o1.getOrientation() == o2.getOrientation()) {
                    return 0;
                }

                if (o1.getOrientation() == Orientation.LANDSCAPE) {
                    return -1;
                }
                return 1;
            }

            int page1DistanceFromVisible = distanceFromVisible.function(o1.getPageIndex()).intValue();
            int page2DistanceFromVisible = distanceFromVisible.function(o2.getPageIndex()).intValue();

            int compare = compare(page1DistanceFromVisible, page2DistanceFromVisible);

            // In page mode, a visible page and its direct neighbour are ordered by intra page priority
            // instead of by distance
            boolean intraPageCompare = mViewMode == ViewMode.PAGES && o1.getPageIndex() != o2.getPageIndex()
                    && Math.abs(page1DistanceFromVisible - page2DistanceFromVisible) == 1
                    && (page1DistanceFromVisible == 0 || page2DistanceFromVisible == 0);

            if (compare == 0 || intraPageCompare) {
                // compare intra page
                compare = compare(o1.getIntraPagePriority(), o2.getIntraPagePriority());
            }

            return compare;
        });
    }

    private void reprioritizeOperationsForProcessingOrPreparingIssue(String issueID) {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
        if (operations == null || operations.size() == 0) {
            return;
        }

        // Yields the absolute page index. Example: page 7 gives 7, so lower pages go first.
        final Function<Integer> distanceFromFirstPage = new Function<Integer>() {
            @Override
            public Integer function(Integer value) {
                if (value.intValue() == 0) {
                    return Integer.valueOf(0);
                }

                return Integer.valueOf(Math.abs(0 - value.intValue()));
            }
        };

        // Stable sort, so operations on the same page keep insert order.
        Collections.sort(operations, (o1, o2) -> {
            return compare(distanceFromFirstPage.function(o1.getPageIndex()), distanceFromFirstPage.function(o2.getPageIndex()));
        });
    }

    /**
     * Starts execution of the next operation.
     * Note that operations are chosen only from the currently reading issue if there is one, otherwise
     * according to the mIssueIDPriorityList.
     */
    private void startNextOperation() {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        if (mExecutingOperations.size() >= mMaxConcurrentOperations) {
            return;
        }

        //The issue being read gets all the processing
        if (mCurrentlyReadingIssueID != null) {
            startNextOperationForIssue(mCurrentlyReadingIssueID);
            return;
        }

        // Only issues in mIssueIDPriorityList, the reading and downloading ones, are tried. Queues
        // of other issues wait.
        for (String issueID : mIssueIDPriorityList) {
            if (startNextOperationForIssue(issueID)) {
                break;
            }
        }
    }

    /*
     * === Operation Ordering and Queue Mgmt ===
     */

    private boolean startNextOperationForIssue(String issueID) {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
        if (operations == null || operations.size() == 0) {
            return false; //No operations for the issue
        }

        //Drops cancelled ops until one starts or the queue is empty
        int executingBefore = mExecutingOperations.size();
        while (!tryStartingNextOperation(issueID)) {}

        // Returns true only when an operation was started. If all were cancelled,
        // lower-priority issues are tried next in this pass.
        return mExecutingOperations.size() > executingBefore;
    }

    /**
     * This picks the next operation from the list of operations for the given issue.
     * Cancelled operations are removed without being run.
     *
     * @return false if the chosen operation was cancelled, true otherwise
     */
    private boolean tryStartingNextOperation(String issueID) {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
        if (operations == null || operations.size() == 0) {
            // True here ends the drop loop in startNextOperationForIssue when the queue runs out.
            return true; //No operations for the issue should start next
        }

        Operation operation = operations.get(0);
        operations.remove(0);

        // Skip cancelled operations
        if (operation.isCancelled()) {
            return false;
        }

        // Recorded before starting, so the concurrency limit already counts it.
        mExecutingOperations.add(operation);

        if (operations.size() == 0) {
            mOperationPriorityQueues.remove(issueID);
        }

        //No guard conditions left to fullfill, start the op
        startOperation(operation);

        return true;
    }

    /**
     * Execute the operation and make sure it removes itself from the list
     * when its done.
     */
    private void startOperation(Operation operation) {
        mOperationsBackgroundQueue.post(() -> {
            try {
                // The operation can be cancelled after it was taken off the queue, so this is
                // checked again.
                if (!operation.isCancelled()) {
                    operation.run();
                }
            } catch (Exception ex) {
                // Failures are only logged, so the completion post below still runs. Without it
                // the executing slot would stay taken.
                Log.error("Operation failed", ex);
            }
            // Back on the internal thread, where mExecutingOperations is changed.
            mInternalQueue.post(() -> {
                mExecutingOperations.remove(operation);
                startNextOperation();
            });
        });
    }
}
