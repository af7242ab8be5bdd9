package a.a.a;

/**
 * Stand-in for the obfuscated third-party licence library's key transform, which this project
 * does not have: it refuses every key.
 */
public class i {

    public i(int product) {
    }

    public void if__2(char[] key) throws b {
        throw new b();
    }
}
