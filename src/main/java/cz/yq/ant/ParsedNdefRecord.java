package cz.yq.ant;

/**
 * Implemented by each parsed NFC record type; str() gives its text.
 */
public interface ParsedNdefRecord {
    /**
     * Returns a text representation of the NFC tag data.
     */
    String str();
}
