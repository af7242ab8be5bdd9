package coldfusion.filter;

/**
 * Stand-in for the engine's request monitor filter; request monitoring is off in this project.
 */
public class RequestMonitorFilter extends FusionFilter {

    public RequestMonitorFilter(FusionFilter next) {
        super(next);
    }

    public static boolean isFilterEnabled() {
        return false;
    }
}
