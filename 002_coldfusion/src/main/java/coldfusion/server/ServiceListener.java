package coldfusion.server;

/** Told of a service's changes. */
public interface ServiceListener {
}
