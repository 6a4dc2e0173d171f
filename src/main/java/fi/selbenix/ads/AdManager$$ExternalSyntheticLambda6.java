/*
 * Wraps one captured object and serves two interfaces. As a StartCompletionHandler it casts the
 * object to AdManager, and as a Log.LogMessage it casts it to File. The object must match the
 * interface it is used through, or the cast throws ClassCastException.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.articleassets.ArticleAssetsManager;

import java.io.File;

public final /* synthetic */ class AdManager$$ExternalSyntheticLambda6 implements AdStates.StartCompletionHandler, Log.LogMessage {
    public final /* synthetic */ Object f$0;

    public /* synthetic */ AdManager$$ExternalSyntheticLambda6(Object receiver) {
        this.f$0 = receiver;
    }

    @Override // fi.selbenix.common.Log.LogMessage
    public final String message() {
        return ArticleAssetsManager.$r8$lambda$ZAjVhSjv4sQCRguKMn7UvMfiDPA((File) this.f$0);
    }

    @Override // fi.selbenix.ads.AdStates.StartCompletionHandler
    public final void loadingCompleted() {
        AdManager.runAdStatesLoaded((AdManager) this.f$0);
    }
}
