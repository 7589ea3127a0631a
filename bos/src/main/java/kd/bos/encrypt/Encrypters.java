package kd.bos.encrypt;

/**
 * Decodes configured secrets. No encryption scheme is set up here, so a value passes unchanged.
 */
public class Encrypters {

    private Encrypters() {
    }

    public static String decode(String value) {
        return value;
    }
}
