package fi.selbenix.braze;

public final class R {

    public static final class string {
        public static int braze_api_key = 0x7f120026;
        public static int braze_endpoint = 0x7f120027;

        private string() {
        }
    }

    private R() {
    }
}
