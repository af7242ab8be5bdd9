package coldfusion.runtime;

/** Something that lapses after a time without use, and is cleaned up when swept. */
public interface Expires {

    boolean expired();

    void cleanUp();
}
