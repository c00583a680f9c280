package app.model;

public class AdManager {
    public static AdManager instance;
    private String adUnitId;

    // private constructor
    private AdManager() {
        // Fixed at construction. There is no setter.
        adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"; // Ad unit id
    }

    // static method to get the instance
    public static AdManager getInstance() {
        // Every call takes the class lock, so concurrent first calls through this method get the
        // same instance.
        synchronized (AdManager.class) {
            if (instance == null) {
                instance = new AdManager();
            }
            return instance;
        }
    }

    // getter method to access the ad unit id
    public String getAdUnitId() {
        return adUnitId;
    }
}
