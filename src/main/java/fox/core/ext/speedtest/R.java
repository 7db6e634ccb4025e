package fox.core.ext.speedtest;

public final class R {
    public static final class string {
        public static final int app_name = 2131165289;

        public string() {
        }
    }

}
