// Stand-in for the machine's sound card, which these machines lack: a JavaSound mixer, registered in
// META-INF/services, that Minim finds through AudioSystem. Its playback lines consume 16-bit PCM at
// real-time pace, and its capture line hears the sum of what the playback lines are playing, each at
// its MASTER_GAIN: a card that loops its playback back to its input, as the sketch's beat detection needs.
package soundcard;

import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class LoopbackCard extends MixerProvider {
  static final Mixer.Info INFO = new Mixer.Info("Loopback card", "stubs", "stand-in sound card whose input hears its playback", "1") {};
  static final AudioFormat PCM16 = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16,
      AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);
  static final DataLine.Info SOURCE = new DataLine.Info(SourceDataLine.class, PCM16);
  static final DataLine.Info TARGET = new DataLine.Info(TargetDataLine.class, PCM16);
  /** The open lines; also the lock that guards every line's state. */
  static final List<Loop> OPEN = new ArrayList<>();
  static final Card CARD = new Card();

  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] {INFO};
  }

  public Mixer getMixer(Mixer.Info info) {
    if (info != null && info != INFO) throw new IllegalArgumentException("not this card: " + info);
    return CARD;
  }

  static void sleep(long nanos) {
    try {
      OPEN.wait(nanos / 1_000_000, (int) Math.max(1, nanos % 1_000_000));
    } catch (InterruptedException e) {
      // a wake-up like any other: the caller checks its state again
    }
  }

  static class Card implements Mixer {
    public Mixer.Info getMixerInfo() { return INFO; }
    public Line.Info[] getSourceLineInfo() { return new Line.Info[] {SOURCE}; }
    public Line.Info[] getTargetLineInfo() { return new Line.Info[] {TARGET}; }
    public Line.Info[] getSourceLineInfo(Line.Info info) { return info.matches(SOURCE) ? getSourceLineInfo() : new Line.Info[0]; }
    public Line.Info[] getTargetLineInfo(Line.Info info) { return info.matches(TARGET) ? getTargetLineInfo() : new Line.Info[0]; }
    public boolean isLineSupported(Line.Info info) { return info instanceof DataLine.Info && (info.matches(SOURCE) || info.matches(TARGET)); }

    public Line getLine(Line.Info info) {
      if (!isLineSupported(info)) throw new IllegalArgumentException("not supported: " + info);
      AudioFormat[] formats = ((DataLine.Info) info).getFormats();
      return new Loop(info.matches(TARGET), formats.length > 0 ? formats[0] : new AudioFormat(44100, 16, 2, true, false));
    }

    public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
    public Line[] getSourceLines() { return lines(false); }
    public Line[] getTargetLines() { return lines(true); }

    Line[] lines(boolean capture) {
      synchronized (OPEN) {
        return OPEN.stream().filter(l -> l.capture == capture).toArray(Line[]::new);
      }
    }

    public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
    public void unsynchronize(Line[] lines) {}
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    public void open() {}
    public void close() {}
    public boolean isOpen() { return true; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type type) { return false; }
    public Control getControl(Control.Type type) { throw new IllegalArgumentException(type + " not supported"); }
    /**
     * Mixer listeners are dropped, so they never receive a LineEvent. A JavaSound mixer notifies
     * its listeners of open and close.
     */
    public void addLineListener(LineListener listener) {}
    public void removeLineListener(LineListener listener) {}
  }

  /** A playback line, or with capture set the line input. Frame counts run from the line's opening. */
  static class Loop implements SourceDataLine, TargetDataLine {
    /**
     * Only this flag tells capture from playback. Each Loop is both a SourceDataLine and a
     * TargetDataLine, so instanceof matches either, unlike JavaSound's lines, which are one or the
     * other.
     */
    final boolean capture;
    final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f, 0.01f, -1, 0f, "dB") {};
    AudioFormat format;
    byte[] ring = new byte[0];
    int bufferBytes;
    boolean open, running;
    /** When frame 0 was played or captured, at real-time pace from there. */
    long t0;
    /** Playback: frames written. Capture: frames read. */
    long frames;
    /** The playhead of a stopped playback line. */
    long stopped;
    /** Counts the calls that release a blocked writer or reader. */
    int releases;

    Loop(boolean capture, AudioFormat format) {
      this.capture = capture;
      this.format = format;
    }

    long nanos(long count) { return (long) (count * 1e9 / format.getSampleRate()); }
    long due(long now) { return (long) ((now - t0) * (double) format.getSampleRate() / 1e9); }
    /** The playhead: it runs at real time while started, and waits where the written frames end. */
    long played(long now) { return running ? Math.min(frames, due(now)) : stopped; }
    void release() { releases++; OPEN.notifyAll(); }

    public void open(AudioFormat format, int bufferSize) {
      if (!SOURCE.isFormatSupported(format)) throw new IllegalArgumentException("not supported: " + format);
      synchronized (OPEN) {
        this.format = format;
        int frame = format.getFrameSize();
        bufferBytes = Math.max(bufferSize / frame, 256) * frame;
        ring = new byte[bufferBytes + (1 << 16) * frame];
        frames = stopped = 0;
        open = true;
        OPEN.add(this);
      }
    }

    public void open(AudioFormat format) { open(format, (int) format.getSampleRate() / 2 * format.getFrameSize()); }
    public void open() { open(format); }

    public void close() {
      synchronized (OPEN) {
        open = running = false;
        OPEN.remove(this);
        release();
      }
    }

    public void start() {
      synchronized (OPEN) {
        if (!running) t0 = System.nanoTime() - nanos(capture ? frames : stopped);
        running = true;
      }
    }

    public void stop() {
      synchronized (OPEN) {
        stopped = played(System.nanoTime());
        running = false;
        release();
      }
    }

    public void flush() {
      synchronized (OPEN) {
        if (!capture) frames = played(System.nanoTime());
        release();
      }
    }

    public void drain() {
      synchronized (OPEN) {
        long left;
        while (open && running && (left = frames - played(System.nanoTime())) > 0) sleep(nanos(left));
        release();
      }
    }

    public int write(byte[] b, int off, int len) {
      int frame = format.getFrameSize(), done = 0;
      synchronized (OPEN) {
        int id = releases;
        while (len - done >= frame && open && id == releases) {
          long now = System.nanoTime();
          // After an underrun the playhead went silent; it resumes from now.
          if (running && due(now) > frames) t0 = now - nanos(frames);
          long wanted = (len - done) / frame;
          long space = Math.min(bufferBytes / frame - (frames - played(now)), wanted);
          if (space > 0) {
            for (int i = 0; i < space * frame; i++) ring[(int) ((frames * frame + i) % ring.length)] = b[off + done + i];
            frames += space;
            done += space * frame;
          } else if (!running) {
            break;
          } else {
            sleep(nanos(Math.min(wanted, bufferBytes / frame)));
          }
        }
      }
      return done;
    }

    public int read(byte[] b, int off, int len) {
      int frame = format.getFrameSize(), channels = format.getChannels(), n = len / frame;
      synchronized (OPEN) {
        int id = releases;
        long now = System.nanoTime();
        // A reader that fell behind by more than the buffer loses the oldest frames, as on a card.
        if (running) frames = Math.max(frames, due(now) - bufferBytes / frame);
        while ((now = System.nanoTime()) < t0 + nanos(frames + n)) {
          if (!open || !running || id != releases) return 0;
          sleep(t0 + nanos(frames + n) - now);
        }
        float[] mix = new float[n * channels];
        long window = nanos(n);
        for (Loop p : OPEN) {
          if (p.capture || !p.running) continue;
          long head = p.played(now), ringFrames = p.ring.length / p.format.getFrameSize();
          // The frames that p played during the window, which end where its writes ran out, if earlier.
          long end = Math.min(now, p.t0 + p.nanos(p.frames));
          long k = Math.min((long) ((end - (now - window)) * (double) p.format.getSampleRate() / 1e9), head);
          k = Math.min(k, ringFrames - (p.frames - head));
          if (k <= 0) continue;
          float g = (float) Math.pow(10, p.gain.getValue() / 20);
          for (int i = 0; i < n; i++) {
            long f = head - k + (long) (i * (double) p.format.getSampleRate() / format.getSampleRate());
            if (f >= head) break;
            for (int c = 0; c < channels; c++) {
              int at = (int) ((f * p.format.getFrameSize() + 2 * Math.min(c, p.format.getChannels() - 1)) % p.ring.length);
              mix[i * channels + c] += g * (short) ((p.ring[at] & 255) | (p.ring[at + 1] << 8)) / 32768f;
            }
          }
        }
        for (int j = 0; j < mix.length; j++) {
          int v = Math.round(Math.max(-1, Math.min(1, mix[j])) * 32767);
          b[off + 2 * j] = (byte) v;
          b[off + 2 * j + 1] = (byte) (v >> 8);
        }
        frames += n;
        return n * frame;
      }
    }

    public boolean isRunning() { return running; }

    public boolean isActive() {
      synchronized (OPEN) {
        return running && (capture || played(System.nanoTime()) < frames);
      }
    }

    public int available() {
      synchronized (OPEN) {
        long now = System.nanoTime(), frame = format.getFrameSize();
        if (capture) return (int) Math.max(0, Math.min(bufferBytes, running ? (due(now) - frames) * frame : 0));
        return (int) (bufferBytes - (frames - played(now)) * frame);
      }
    }

    public AudioFormat getFormat() { return format; }
    public int getBufferSize() { return bufferBytes; }
    public int getFramePosition() { return (int) getLongFramePosition(); }

    public long getLongFramePosition() {
      synchronized (OPEN) {
        return capture ? frames : played(System.nanoTime());
      }
    }

    public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getSampleRate()); }
    public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    public Line.Info getLineInfo() { return new DataLine.Info(capture ? TargetDataLine.class : SourceDataLine.class, format); }
    public boolean isOpen() { return open; }
    public Control[] getControls() { return capture ? new Control[0] : new Control[] {gain}; }
    public boolean isControlSupported(Control.Type type) { return !capture && type == FloatControl.Type.MASTER_GAIN; }

    public Control getControl(Control.Type type) {
      if (!isControlSupported(type)) throw new IllegalArgumentException(type + " not supported");
      return gain;
    }

    /**
     * Line listeners are ignored and never hear OPEN, START, STOP or CLOSE events, which JavaSound
     * lines send to them.
     */
    public void addLineListener(LineListener listener) {}
    public void removeLineListener(LineListener listener) {}
  }
}
