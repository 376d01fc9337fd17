/*
 * Unit test of RingdroidFragment.cut on a WAV file built in a temporary folder. It checks the
 * cut's file name, its sample bytes and three header fields.
 */
package call.recorder.ringdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

public class CutTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   /**
    * A 1 s, 1 kHz, 8-bit stereo WAV with a LIST chunk of odd length before its data, whose frame i
    * is the two bytes i and -i.
    */
   private File wav(String name) throws Exception {
      // 12 for the RIFF header, 24 for fmt, 8 + 6 for the LIST chunk with its pad byte, 8 for the
      // data header and 2000 sample bytes, so audio starts at byte 58.
      ByteBuffer wav = ByteBuffer.allocate(12 + 24 + 8 + 6 + 8 + 2000).order(ByteOrder.LITTLE_ENDIAN);
      wav.put("RIFF".getBytes()).putInt(wav.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 2).putInt(1000).putInt(2000).putShort((short) 2)
            .putShort((short) 8).put("LIST".getBytes()).putInt(5).put("INFO?".getBytes()).put((byte) 0)
            .put("data".getBytes()).putInt(2000);
      for (int i = 0; i < 1000; i++) {
         wav.put((byte) i).put((byte) -i);
      }
      File file = folder.newFile(name);
      Files.write(file.toPath(), wav.array());
      return file;
   }

   @Test
   public void cutSkipsOtherChunksAndTakesTheFirstFreeNumber() throws Exception {
      File record = wav("rec.wav");
      // With rec_1.wav taken, the cut must be named rec_2.wav.
      folder.newFile("rec_1.wav");

      String cut = RingdroidFragment.cut(record.getPath(), 250, 750);

      assertTrue(cut.endsWith("rec_2.wav"));
      byte[] bytes = Files.readAllBytes(new File(cut).toPath());
      byte[] source = Files.readAllBytes(record.toPath());
      // 250 to 750 ms at 2000 bytes per second is bytes 500 to 1500 of the data, which must follow
      // the output's 44-byte header.
      assertArrayEquals(Arrays.copyOfRange(source, 58 + 500, 58 + 1500), Arrays.copyOfRange(bytes, 44, bytes.length));
      ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
      // The RIFF size is 36 plus 1000 data bytes, the data size at offset 40 is 1000, and the
      // sample rate at offset 24 stays 1000.
      assertTrue(header.getInt(4) == 36 + 1000 && header.getInt(40) == 1000 && header.getInt(24) == 1000);
   }
}
