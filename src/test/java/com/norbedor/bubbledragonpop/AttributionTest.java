/*
 * Tests the channel reader and the order in which Attribution picks a click id: a channel entry in
 * the APK first, then an intent extra, then a deeplink. Each fake APK is a file ending in a ZIP
 * end-of-central-directory record, and a wrapping context reports that file as the package's code
 * path.
 */
package com.norbedor.bubbledragonpop;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import com.dranemex.engine.attrib.Attribution;
import com.dranemex.engine.attrib.ChannelReader;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** ChannelReader keeps its first read for the process. */
    @Before
    @After
    public void forgetTheChannel() throws Exception {
        // Clearing this static flag makes the next read open the APK again, so no test gets a
        // channel that an earlier test read.
        Field loaded = ChannelReader.class.getDeclaredField("sLoaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
    }

    /** A context whose APK is a file that holds the given bytes and then an empty zip directory. */
    private Context apk(byte[] beforeDirectory) throws Exception {
        ByteBuffer file = ByteBuffer.allocate(beforeDirectory.length + 22).order(ByteOrder.LITTLE_ENDIAN);
        // The 22 bytes are a ZIP end-of-central-directory record: signature, eight zero bytes of
        // counts, zero directory size, the directory offset and zero comment length. With 40 zero
        // bytes the file is 62 bytes and the directory starts at 40.
        file.put(beforeDirectory).putInt(0x06054b50).putLong(0).putInt(0).putInt(beforeDirectory.length).putShort((short) 0);
        File path = mFolder.newFile();
        Files.write(path.toPath(), file.array());
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageCodePath() {
                return path.getPath();
            }
        };
    }

    /** An APK Signing Block with another entry, then the channel entry. */
    private static byte[] signingBlock(String channel) {
        byte[] payload = channel.getBytes(UTF_8);
        // The size counts all bytes after the first 8-byte field: 8+4+2 for the first entry,
        // 8+4+payload for the channel entry, 8+16 for the repeated size and magic. For the 17-byte
        // {"click_id":"c1"} that is 67, in a 75-byte buffer.
        long size = 8 + 4 + 2 + 8 + 4 + payload.length + 8 + 16;
        return ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(size)
                .putLong(4 + 2).putInt(0x7109871a).putShort((short) 0)
                .putLong(4 + payload.length).putInt(0x71777777).put(payload)
                .putLong(size).put("APK Sig Block 42".getBytes(UTF_8))
                .array();
    }

    @Test
    public void channelReaderFindsTheEntryOncePerProcess() throws Exception {
        assertEquals("{\"click_id\":\"c1\"}", ChannelReader.read(apk(signingBlock("{\"click_id\":\"c1\"}"))));
        // An APK with no signing block still gives c1, because the first result is kept.
        assertEquals("{\"click_id\":\"c1\"}", ChannelReader.read(apk(new byte[40])));

        forgetTheChannel();
        assertNull(ChannelReader.read(apk(new byte[40])));
    }

    @Test
    public void channelWinsOverTheExtra() throws Exception {
        Attribution.onCreate(apk(signingBlock("{\"click_id\":\"chan-1\"}")),
                new Intent().putExtra("click_id", "extra-1"));
        // The channel came from the wrapper's APK, yet it is read back through the application.
        assertEquals("chan-1", Attribution.getClickId(RuntimeEnvironment.getApplication()));
        assertEquals("channel", Attribution.getClickSource(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void extraWinsOverTheDeeplink() {
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("game://open?click_id=deep-1")).putExtra("click_id", "extra-1"));
        assertEquals("extra-1", Attribution.getClickId(activity));
        assertEquals("intent", Attribution.getClickSource(activity));
    }

    @Test
    public void newIntentBindsOnceAndNeverReplaces() {
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:player@example.com")));
        assertNull(Attribution.getClickId(activity));

        // The mailto intent carried no click id, so this deeplink binds deep-1, and the later
        // extra does not replace it.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?click_id=deep-1")));
        activity.onNewIntent(new Intent().putExtra("click_id", "extra-2"));
        assertEquals("deep-1", Attribution.getClickId(activity));
    }

    @Test
    public void firstLaunchIsRecordedOnceWithAllFourKeys() throws Exception {
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN));
        JSONObject first = new JSONObject(Attribution.getAttributionJson(activity));
        assertEquals("", first.getString("click_id"));
        assertEquals("", first.getString("click_src"));
        assertFalse(first.getString("install_id").isEmpty());
        assertTrue(first.getLong("first_launch_ts") > 0);
        // first_launch_ts is in seconds, hence the division by 1000; the second launch leaves the
        // JSON unchanged.
        assertTrue(first.getLong("first_launch_ts") <= System.currentTimeMillis() / 1000);

        Host.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(first.toString(), Attribution.getAttributionJson(activity));
    }
}
