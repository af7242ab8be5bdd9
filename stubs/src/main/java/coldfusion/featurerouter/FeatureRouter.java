package coldfusion.featurerouter;

/**
 * Stand-in for the server's feature router, which switches the engine's features on and off by
 * edition; no feature of this project is routed, so an edition change has nothing to switch.
 */
public final class FeatureRouter {

    private static final FeatureRouter INSTANCE = new FeatureRouter();

    public static FeatureRouter getInstance() {
        return INSTANCE;
    }

    public void onEditionChanged() {
    }
}
