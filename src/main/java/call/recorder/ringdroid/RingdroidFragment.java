/*
 * Reads the record's WAV header when the view is built and sets both seek bars to its length in
 * milliseconds, with the end bar at the end. Moving either bar updates the shown times. Save
 * passes the two positions to cut, which copies the frames between them under a new header into a
 * numbered file, and then reports that path to the listener. Cancel and back both tell the
 * listener the edit was cancelled, while a successful save only pops the back stack. A range or
 * format error keeps the screen open with a message.
 */
package call.recorder.ringdroid;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import call.recorder.auto.acr.R;
import call.recorder.auto.acr.fragment.BaseFragment;
import call.recorder.auto.acr.util.CallUtils;
import call.recorder.auto.acr.view.Toaster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Cuts the part of a record between a start and an end into a new file beside it. Only PCM WAV
 * records can be cut.
 */
public class RingdroidFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

   public interface RingdroidListener {
      void addCutCall(String path);

      void onEditCancelled();
   }

   private static final Charset ASCII = Charset.forName("US-ASCII");

   /**
    * Set only by newInstance.
    */
   private RingdroidListener listener;
   private String path;
   private SeekBar startBar, endBar;
   private TextView startText, endText;

   public static RingdroidFragment newInstance(String path, RingdroidListener listener) {
      RingdroidFragment fragment = new RingdroidFragment();
      Bundle args = new Bundle();
      args.putString("extra_file_path", path);
      fragment.setArguments(args);
      fragment.listener = listener;
      return fragment;
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_ringdroid, container, false);
   }

   @Override
   public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      path = getArguments().getString("extra_file_path");
      ((TextView) view.findViewById(R.id.text_file_name)).setText(new File(path).getName());

      // The controls run over the record's length in milliseconds; a file that is no WAV has none.
      int duration = 0;
      try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
         Wav wav = Wav.read(file);
         // Frames divided by frames per second: 882000 data bytes with blockAlign 2 and sampleRate
         // 44100 give 441000 frames, that is 10000 ms.
         duration = (int) (wav.dataSize / wav.blockAlign * 1000 / wav.sampleRate);
      } catch (IOException e) {
         // On failure both bars keep a maximum of 0.
         e.printStackTrace();
      }
      startText = (TextView) view.findViewById(R.id.text_start);
      endText = (TextView) view.findViewById(R.id.text_end);
      startBar = (SeekBar) view.findViewById(R.id.seek_start);
      endBar = (SeekBar) view.findViewById(R.id.seek_end);
      startBar.setMax(duration);
      endBar.setMax(duration);
      // The whole record is chosen at first.
      endBar.setProgress(duration);
      startBar.setOnSeekBarChangeListener(this);
      endBar.setOnSeekBarChangeListener(this);
      showTimes();

      view.findViewById(R.id.btn_save).setOnClickListener(this);
      view.findViewById(R.id.btn_cancel).setOnClickListener(this);
   }

   private void showTimes() {
      // Bar progress is in milliseconds, the unit formatDuration takes.
      startText.setText(getString(R.string.label_start) + " " + CallUtils.formatDuration(startBar.getProgress()));
      endText.setText(getString(R.string.label_end) + " " + CallUtils.formatDuration(endBar.getProgress()));
   }

   @Override
   public void onClick(View v) {
      if (v.getId() == R.id.btn_save) {
         save();
      } else {
         goBack();
      }
   }

   private void save() {
      try {
         // cut throws IllegalArgumentException when the end is not after the start.
         String cutPath = cut(path, startBar.getProgress(), endBar.getProgress());
         listener.addCutCall(cutPath);
         // Calling super.goBack skips this class's goBack, so a saved cut never also reports a
         // cancel.
         super.goBack();
      } catch (IllegalArgumentException e) {
         Toaster.show(getActivity(), getString(R.string.msg_error_cut_range), Toast.LENGTH_SHORT);
      } catch (IOException e) {
         e.printStackTrace();
         Toaster.show(getActivity(), getString(R.string.msg_error_cut_format), Toast.LENGTH_SHORT);
      }
   }

   @Override
   public void goBack() {
      // Tells the listener before the screen is popped; Cancel and the back key, routed from
      // MainActivity, both come here.
      listener.onEditCancelled();
      super.goBack();
   }

   /**
    * Writes the frames between the two times as a new WAV file named after the record with the
    * first free number, rec.wav giving rec_1.wav, and returns its path.
    */
   static String cut(String path, long startMillis, long endMillis) throws IOException {
      try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
         Wav wav = Wav.read(in);
         long frames = wav.dataSize / wav.blockAlign;
         // Times become frame numbers, capped at the record's frame count, then byte offsets in
         // the data: 2500 ms at 8000 Hz is frame 20000, byte 40000 when blockAlign is 2.
         long start = Math.min(startMillis * wav.sampleRate / 1000, frames) * wav.blockAlign;
         long end = Math.min(endMillis * wav.sampleRate / 1000, frames) * wav.blockAlign;
         if (end <= start) {
            throw new IllegalArgumentException("The end is not after the start");
         }

         int dot = path.lastIndexOf('.');
         // A dot counts as the start of an extension only after the last separator, so a path
         // whose only dot is in a folder name gets no extension.
         String base = dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path;
         String extension = path.substring(base.length());
         File cutFile;
         int number = 1;
         // Tries _1, _2 and so on until a name is not yet taken.
         do {
            cutFile = new File(base + "_" + number++ + extension);
         } while (cutFile.exists());

         // 28 bytes are the three chunk ids, RIFF and WAVE, plus the two chunk sizes and the RIFF
         // size.
         ByteBuffer header = ByteBuffer.allocate(28 + wav.format.length).order(ByteOrder.LITTLE_ENDIAN);
         // The RIFF size counts everything after its own field: WAVE, the fmt chunk head and the
         // data chunk head make 4 + 8 + 8 = 20 bytes, plus the format and the data.
         header.put("RIFF".getBytes(ASCII)).putInt((int) (20 + wav.format.length + end - start))
               .put("WAVE".getBytes(ASCII))
               .put("fmt ".getBytes(ASCII)).putInt(wav.format.length).put(wav.format)
               .put("data".getBytes(ASCII)).putInt((int) (end - start));
         try (OutputStream out = new FileOutputStream(cutFile)) {
            out.write(header.array());
            // Starts at the first chosen byte inside the source's data chunk.
            in.seek(wav.dataOffset + start);
            byte[] buffer = new byte[8192];
            // Copies in blocks of at most 8192 bytes until the whole range is written.
            for (long left = end - start; left > 0; ) {
               int count = in.read(buffer, 0, (int) Math.min(buffer.length, left));
               if (count < 0) {
                  throw new IOException("The record ends early");
               }
               out.write(buffer, 0, count);
               left -= count;
            }
         }
         return cutFile.getPath();
      }
   }

   @Override
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      showTimes();
   }

   @Override
   public void onStartTrackingTouch(SeekBar seekBar) {

   }

   @Override
   public void onStopTrackingTouch(SeekBar seekBar) {

   }

   /**
    * The PCM format of a WAV file and where its frames lie.
    */
   private static class Wav {
      byte[] format;
      int sampleRate;
      int blockAlign;
      long dataOffset;
      long dataSize;

      /**
       * Checks the RIFF and WAVE ids, then walks the chunks, reading the PCM format on the way,
       * until it finds a data chunk that comes after the fmt chunk.
       */
      static Wav read(RandomAccessFile file) throws IOException {
         byte[] id = new byte[4];
         file.readFully(id);
         boolean riff = new String(id, ASCII).equals("RIFF");
         file.skipBytes(4);
         file.readFully(id);
         if (!riff || !new String(id, ASCII).equals("WAVE")) {
            throw new IOException("Not a WAV file");
         }
         Wav wav = new Wav();
         // Chunks follow one another, each an id and a size, padded to an even length.
         while (true) {
            file.readFully(id);
            // Chunk sizes are little-endian, so the big-endian readInt result is byte-reversed and
            // then widened as unsigned.
            long size = Integer.reverseBytes(file.readInt()) & 0xffffffffL;
            String chunk = new String(id, ASCII);
            if (chunk.equals("fmt ")) {
               wav.format = new byte[(int) size];
               file.readFully(wav.format);
               ByteBuffer format = ByteBuffer.wrap(wav.format).order(ByteOrder.LITTLE_ENDIAN);
               // Format tag 1 is PCM, and at least 16 bytes are needed for the fields read below:
               // the sample rate at offset 4 and the block align at 12.
               if (size < 16 || format.getShort(0) != 1) {
                  throw new IOException("Not PCM");
               }
               wav.sampleRate = format.getInt(4);
               wav.blockAlign = format.getShort(12);
               // Skips the pad byte of an odd-sized fmt chunk.
               file.skipBytes((int) (size & 1));
            } else if (chunk.equals("data") && wav.format != null) {
               wav.dataOffset = file.getFilePointer();
               // A size that claims more than the file holds is cut down to the bytes actually
               // present.
               wav.dataSize = Math.min(size, file.length() - wav.dataOffset);
               return wav;
            } else {
               // Any other chunk is skipped along with its pad byte.
               file.seek(file.getFilePointer() + size + (size & 1));
            }
         }
      }
   }
}
