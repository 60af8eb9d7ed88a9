package cz.yq.ant.stubs;

/*
 * ShadowMifareUltralight: a stand-in for the NFC chips (MIFARE Ultralight / NTAG213: 45 pages of
 * 4 bytes) that the app reads and writes through android.nfc.tech.MifareUltralight, and for the
 * touch of a chip to the phone. Under Robolectric there is no chip and no NFC controller; this
 * Robolectric shadow keeps each tag's pages in memory (by the tag's id), so readPages returns the
 * four pages from an offset (wrapping after the last page, as a chip does) and writePage stores
 * one; connect/close are Robolectric's own (ShadowBasicTagTechnology), and a read or write without
 * connect fails as on a device. What a chip holds beyond bytes is the app's business.
 *
 * Use: @Config(shadows = ShadowMifareUltralight.class) on the test; make a chip with
 * newChip(serial), fill its pages with setPage / memory(tag), and touch it to a resumed activity
 * with touch(activity, tag) (NfcAdapter.ACTION_TAG_DISCOVERED with the Tag, through the activity's
 * foreground dispatch when it enabled one). The phone's NFC is Robolectric's ShadowNfcAdapter:
 * nfcOn(context) gives the phone an NFC controller and turns it on.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(MifareUltralight.class)
public class ShadowMifareUltralight extends ShadowBasicTagTechnology {
    /** Pages of an NTAG213; pages 4..39 are user memory. */
    public static final int PAGES = 45;

    private static final Map<String, byte[]> chips = new HashMap<>();

    @RealObject
    private MifareUltralight realChip;

    /** Gives the phone NFC (system feature and adapter, Robolectric's) and turns it on. */
    public static NfcAdapter nfcOn(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** A chip with all pages zero and a 7-byte NXP id made from serial; it replaces any earlier one. */
    public static Tag newChip(long serial) {
        byte[] id = new byte[7];
        id[0] = 0x04; // NXP
        for (int i = 1; i < 7; i++, serial >>= 8)
            id[i] = (byte) serial;
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00});
        Bundle ul = new Bundle();
        ul.putBoolean(MifareUltralight.EXTRA_IS_UL_C, false);
        Tag tag = Tag.createMockTag(id, new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT},
                new Bundle[]{nfcA, ul}, 0);
        chips.put(key(tag), new byte[PAGES * 4]);
        return tag;
    }

    /** The chip's memory itself (PAGES * 4 bytes, page n at byte 4n): changes go to the chip. */
    public static byte[] memory(Tag tag) {
        byte[] m = chips.get(key(tag));
        if (m == null)
            throw new IllegalArgumentException("no chip made for this tag");
        return m;
    }

    public static void setPage(Tag tag, int page, byte... data) {
        System.arraycopy(data, 0, memory(tag), page * 4, 4);
    }

    public static byte[] page(Tag tag, int page) {
        return Arrays.copyOfRange(memory(tag), page * 4, page * 4 + 4);
    }

    /**
     * Touches the chip to the activity as the system does: the activity's foreground-dispatch
     * intent (or a plain one) filled with ACTION_TAG_DISCOVERED, the Tag and its id, delivered to
     * onNewIntent while the activity is paused, then resumed. Runs on the main thread.
     */
    public static void touch(Activity activity, Tag tag) {
        Intent intent = new Intent();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            ShadowNfcAdapter sa = shadowOf(adapter);
            if (sa.getEnabledActivity() == activity && sa.getIntent() != null)
                intent = new Intent(shadowOf(sa.getIntent()).getSavedIntent());
        }
        intent.setAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_ID, tag.getId());
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(activity);
        in.callActivityOnNewIntent(activity, intent);
        in.callActivityOnResume(activity);
    }

    @Implementation
    protected byte[] readPages(int pageOffset) throws IOException {
        byte[] m = connectedMemory(pageOffset);
        byte[] b = new byte[16];
        for (int i = 0; i < 16; i++)
            b[i] = m[((pageOffset * 4) + i) % m.length];
        return b;
    }

    @Implementation
    protected void writePage(int pageOffset, byte[] data) throws IOException {
        byte[] m = connectedMemory(pageOffset);
        if (data.length != 4)
            throw new IllegalArgumentException("must write 4 bytes");
        if (pageOffset < 4)
            throw new IOException("page " + pageOffset + " is not writable here"); // serial and lock pages
        System.arraycopy(data, 0, m, pageOffset * 4, 4);
    }

    private byte[] connectedMemory(int pageOffset) throws IOException {
        if (pageOffset < 0 || pageOffset >= 256)
            throw new IndexOutOfBoundsException("page out of bounds: " + pageOffset);
        if (!isConnected())
            throw new IllegalStateException("Call connect() first!");
        if (pageOffset >= PAGES)
            throw new IOException("Transceive failed"); // the chip NAKs pages it does not have
        return memory(realChip.getTag());
    }

    private static String key(Tag tag) {
        return Arrays.toString(tag.getId());
    }

    @Resetter
    public static void reset() {
        chips.clear();
    }
}
