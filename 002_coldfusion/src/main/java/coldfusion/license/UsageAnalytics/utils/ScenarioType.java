package coldfusion.license.UsageAnalytics.utils;

/** The kind of activation a licensing-server response answers. */
public enum ScenarioType {
    ONLINE, OFFLINE, LAMBDA
}
