package a.a.a;

/** Stand-in for the obfuscated third-party licence library's refusal of a key. */
public class b extends Exception {
}
