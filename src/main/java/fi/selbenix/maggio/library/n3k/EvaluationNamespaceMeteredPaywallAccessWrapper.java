/*
 * Exposes an article's metered paywall access to the evaluator as three booleans: isFree,
 * isMetered and isNoAccess. Each is true only when the access equals the matching enum constant.
 * Other names give null.
 */
package fi.selbenix.maggio.library.n3k;

import fi.selbenix.maggio.library.news.NewsArticle;

import java.util.List;

public final class EvaluationNamespaceMeteredPaywallAccessWrapper implements EvaluationNamespace {
    public static final int $stable = 0;
    private final NewsArticle.MeteredPaywallAccess access;

    public EvaluationNamespaceMeteredPaywallAccessWrapper(NewsArticle.MeteredPaywallAccess meteredPaywallAccess) {
        meteredPaywallAccess.getClass();
        this.access = meteredPaywallAccess;
    }

    public final NewsArticle.MeteredPaywallAccess getAccess() {
        return this.access;
    }

    public Object get(String str) {
        str.getClass();
        // The hash check only narrows the choice; equals still confirms the name, so another
        // string with the same hash falls through to null.
        int hashCode = str.hashCode();
        boolean z = false;
        if (hashCode != -1180503370) {
            if (hashCode != -673627697) {
                if (hashCode == 375669086 && str.equals("isMetered")) {
                    // For example, METERED access gives isMetered true, while isFree and
                    // isNoAccess give false.
                    if (this.access == NewsArticle.MeteredPaywallAccess.METERED) {
                        z = true;
                    }
                    return Boolean.valueOf(z);
                }
            } else if (str.equals("isNoAccess")) {
                if (this.access == NewsArticle.MeteredPaywallAccess.NO_ACCESS) {
                    z = true;
                }
                return Boolean.valueOf(z);
            }
        } else if (str.equals("isFree")) {
            if (this.access == NewsArticle.MeteredPaywallAccess.FREE) {
                z = true;
            }
            return Boolean.valueOf(z);
        }
        // Unknown names give null, not false.
        return null;
    }

    public Object value(List<String> list) throws EvaluationError.EmptyName {
        return EvaluationNamespace.super.value(list);
    }
}
