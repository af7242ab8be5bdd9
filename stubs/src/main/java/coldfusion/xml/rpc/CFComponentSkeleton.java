package coldfusion.xml.rpc;

/**
 * Stand-in for the skeleton the engine generates for a component published as a service; no
 * component is compiled here, so no resource is one.
 */
public abstract class CFComponentSkeleton {
}
