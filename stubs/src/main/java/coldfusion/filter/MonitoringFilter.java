package coldfusion.filter;

/**
 * Stand-in for the engine's monitoring filter, which records the request under its kind; this
 * project keeps no monitoring, so it passes the call on.
 */
public class MonitoringFilter extends FusionFilter {

    public MonitoringFilter(FusionFilter next, String kind) {
        super(next);
    }
}
