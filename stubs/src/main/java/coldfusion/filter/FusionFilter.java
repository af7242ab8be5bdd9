package coldfusion.filter;

/**
 * Stand-in for the request engine's filter chain, which this project does not rebuild: each
 * filter does its part around the next one.
 */
public abstract class FusionFilter {

    protected final FusionFilter next;

    protected FusionFilter(FusionFilter next) {
        this.next = next;
    }

    public void invoke(FusionContext context) throws Throwable {
        next.invoke(context);
    }
}
