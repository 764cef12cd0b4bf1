package replacement;

public class Servers {
    public static synchronized void start() {
    }
}
