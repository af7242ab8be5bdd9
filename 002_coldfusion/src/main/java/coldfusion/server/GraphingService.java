package coldfusion.server;

/** The chart service. */
public interface GraphingService {

    /** Marks charts as made by an unlicensed server, or not, after the edition changed. */
    void setUpWatermark();
}
