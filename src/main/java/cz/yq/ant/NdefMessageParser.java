package cz.yq.ant;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses the records of an NDEF message: a text record gives its text, a URI record its URI, any
 * other record its MIME type and payload text.
 */
public class NdefMessageParser {
    private NdefMessageParser() {}

    public static List<ParsedNdefRecord> parse(NdefMessage message) {
        List<ParsedNdefRecord> records = new ArrayList<>();
        for (final NdefRecord record : message.getRecords()) {
            final String text = toText(record);
            records.add(() -> text);
        }
        return records;
    }

    private static String toText(NdefRecord record) {
        byte[] payload = record.getPayload();
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)
                && payload.length > 0) {
            // Status byte: bit 7 = UTF-16, bits 0-5 = length of the language code
            int langLen = Math.min(payload[0] & 0x3F, payload.length - 1);
            return new String(payload, 1 + langLen, payload.length - 1 - langLen,
                    (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16);
        }
        Uri uri = record.toUri();
        if (uri != null)
            return uri.toString();
        String mime = record.toMimeType();
        return (mime == null ? "" : mime + ": ") + new String(payload, StandardCharsets.UTF_8);
    }
}
