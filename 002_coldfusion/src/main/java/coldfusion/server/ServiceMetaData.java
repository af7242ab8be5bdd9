package coldfusion.server;

/** Describes a service. */
public class ServiceMetaData {
}
