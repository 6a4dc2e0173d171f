/*
 * Lets a host decide how an ad link is opened. onOpenAdLink returns one of four Action singletons:
 * HandledByHost, InAppBrowser, ExternalBrowser or Ignore. Each Action class has a private
 * constructor and a single INSTANCE created in its static block. Its equals matches any instance
 * of the same class, and its hashCode is a fixed constant. Callers can therefore compare results
 * with either == or equals and get the same answer.
 */
package fi.selbenix.common.shared;

public interface OpenLinkDelegate {

    /**
     * The host returns the Action the caller should take for the given link.
     */
    Action onOpenAdLink(final String link);

    public abstract static interface Action {

        public final static class HandledByHost implements Action {
            /**
             * Set in the static block below; with the private constructor, this is the only
             * instance.
             */
            public final static HandledByHost INSTANCE;

            private HandledByHost() {
                super();
            }

            public int hashCode() {
                // Returns a fixed constant, which is consistent with equals because all instances
                // of this class are equal.
                return 1799821655;
            }

            public boolean equals(final Object other) {
                // The identity check is a shortcut; the instanceof test below gives the same
                // result for the single instance.
                if (this == other) return true;
                if (!(other instanceof HandledByHost)) return false;
                return true;
            }

            public String toString() {
                return "HandledByHost";
            }

            static {

                // Created on first use of the class, so INSTANCE is never null when it is read
                // from outside.
                INSTANCE = new HandledByHost();
            }
        }

        public final static class InAppBrowser implements Action {
            public final static InAppBrowser INSTANCE;

            private InAppBrowser() {
                super();
            }

            public int hashCode() {
                return -2032921360;
            }

            public boolean equals(final Object other) {
                if (this == other) return true;
                if (!(other instanceof InAppBrowser)) return false;
                return true;
            }

            public String toString() {
                return "InAppBrowser";
            }

            static {
                // Creates the single instance that callers compare against.
                INSTANCE = new InAppBrowser();
            }
        }

        public final static class ExternalBrowser implements Action {
            public final static ExternalBrowser INSTANCE;

            private ExternalBrowser() {
            }

            public int hashCode() {
                return -565137863;
            }

            public boolean equals(final Object other) {
                if (this == other) return true;
                if (!(other instanceof ExternalBrowser)) return false;
                return true;
            }

            public String toString() {
                return "ExternalBrowser";
            }

            static {
                // Creates the single instance, as the other Action classes do.
                INSTANCE = new ExternalBrowser();
            }
        }


        public final static class Ignore implements Action {
            public final static Ignore INSTANCE;

            private Ignore() {
            }

            public int hashCode() {
                return 315337974;
            }

            public boolean equals(final Object other) {
                // Follows the same pattern as the other Actions: the same object, or any Ignore,
                // counts as equal.
                if (this == other) {
                    return true;
                }
                if (!(other instanceof Ignore)) {
                    return false;
                }
                return true;
            }

            public String toString() {
                return "Ignore";
            }

            static {
                // Creates the single instance that callers compare against.
                INSTANCE = new Ignore();
            }
        }
    }
}
