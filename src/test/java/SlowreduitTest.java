/*
 * One run of the whole playlist in @BeforeAll is shared by the first four tests. Recorder
 * snapshots sketch fields around each super.draw() into a list. Its exit() stops the loop and
 * releases the latch that the setup waits on. The tests then scan those Frame records, while the
 * last test starts and stops a sketch of its own.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import processing.core.PApplet;

/**
 * Starts the sketch as main() does, on a test data folder of four 4-second songs of noise bursts
 * with lyric files of 8, 7, 6 and 5 lines, and checks what it does frame by frame.
 */
class SlowreduitTest {
  static final String SKETCH = new File("src/test/resources/sketch").getAbsolutePath();

  /**
   * Fields ending in Before are read before draw() and the rest after it. A frame whose song
   * differs from songBefore is the one that loaded a new song.
   */
  record Frame(int songBefore, int song, float zoomBefore, float zoom, float progress, int n, int particles, boolean beat, float fft) {}

  /** The sketch, recording each frame; it sees exit() rather than ending the JVM. */
  static class Recorder extends Slowreduit {
    /**
     * draw() adds from the sketch's animation thread while the tests read from the JUnit thread,
     * so the list must tolerate both.
     */
    final List<Frame> frames = new CopyOnWriteArrayList<>();
    final CountDownLatch exited = new CountDownLatch(1);

    public void draw() {
      int song = nbre;
      float zoomBefore = zoom, progress = musique.position() / (float) musique.length();
      super.draw();
      frames.add(new Frame(song, nbre, zoomBefore, zoom, progress, n, tabPart.size(),
          beat.isKick() || beat.isSnare() || beat.isHat(), valeurFft));
    }

    public void exit() {
      noLoop();
      exited.countDown();
    }
  }

  static Recorder run;

  static Recorder start() {
    Recorder sketch = new Recorder();
    PApplet.runSketch(new String[] {"--present", "--window-color=#666666", "--stop-color=#cccccc",
        "--sketch-path=" + SKETCH, "Slowreduit"}, sketch);
    return sketch;
  }

  static List<String> lyrics(int song) throws Exception {
    return Files.readAllLines(Paths.get(SKETCH, "data", run.paroles[song]));
  }

  static int openPlaybackLines() {
    int lines = 0;
    // Counts the open playback lines across every mixer, including the loopback card's.
    for (Mixer.Info info : AudioSystem.getMixerInfo()) lines += AudioSystem.getMixer(info).getSourceLines().length;
    return lines;
  }

  @BeforeAll
  static void playTheWholeList() throws Exception {
    run = start();
    // Four 4-second songs end well within the 120-second limit.
    assertTrue(run.exited.await(120, TimeUnit.SECONDS), "exit() was not called after the last song");
    // This closes the first run's player, so its lines do not add to the count in
    // stopClosesThePlayerAndReleasesTheCard.
    run.stop();
  }

  @Test
  void visualiseShowsTwoParticlesPerLyricLineAndRevealsOneMoreEachFrame() throws Exception {
    int particles = 2 * lyrics(0).size(), i = 0;
    for (Frame f : run.frames) {
      if (f.song() != 0) break;
      assertEquals(particles, f.particles());
      // n must rise by one per frame and stop at particles - 10. For example, 8 lyric lines give
      // 16 particles, so n runs 1 to 6 and then stays at 6.
      assertEquals(Math.min(++i, particles - 10), f.n());
    }
    assertTrue(i > particles - 10, "the reveal did not reach every particle");
  }

  @Test
  void cameraFallsThenCreepsThenFallsEachFrameInTheLastThird() {
    int[] seen = new int[3];
    for (Frame f : run.frames) {
      // Frames that switch songs are skipped because their zoom jumps back to 400.
      if (f.song() != f.songBefore()) continue;
      // Three phases are checked. Above -100 the zoom only falls, never above 400. Before 60% of
      // the song it stays between -100 and -150. After 70% it falls by about 0.79 per frame.
      // Frames between 60% and 70% are not checked.
      if (f.zoomBefore() > -100) {
        assertTrue(f.zoom() <= f.zoomBefore() && f.zoom() <= 400, f.toString());
        seen[0]++;
      } else if (f.progress() < 0.6f) {
        assertTrue(f.zoom() <= -100 && f.zoom() >= -150, f.toString());
        seen[1]++;
      } else if (f.progress() > 0.7f) {
        float fall = f.zoomBefore() - f.zoom();
        assertTrue(fall >= 0.74f && fall <= 0.84f, f.toString());
        seen[2]++;
      }
    }
    assertTrue(seen[0] > 0 && seen[1] > 0 && seen[2] > 0, "a phase was never seen");
  }

  @Test
  void lightsHearTheSongOnTheLineInput() {
    assertTrue(run.frames.stream().anyMatch(Frame::beat), "no kick, snare or hat was heard on the line input");
    assertTrue(run.frames.stream().anyMatch(f -> f.fft() != 0), "valeurFft never left 0");
  }

  @Test
  void playlistLoadsEachSongAndItsLyricsInTurnThenExits() throws Exception {
    List<Frame> changes = run.frames.stream().filter(f -> f.song() != f.songBefore()).toList();
    // Starting on song 0 is not a change, so the four changes are songs 1, 2 and 3 and then the
    // wrap back to 0.
    assertEquals(4, changes.size());
    for (int song = 1; song < 4; song++) {
      Frame f = changes.get(song - 1);
      int particles = 2 * lyrics(song).size();
      assertEquals(song, f.song());
      assertEquals(particles, f.particles());
      // With 7 lyric lines, min(1, 14 - 10) gives 1. With 5 lines the result is 0.
      assertEquals(Math.min(1, particles - 10), f.n());
      assertEquals(400, f.zoom());
    }
    assertEquals(0, changes.get(3).song());
    // After the wrap and exit, the particles must still carry song 3's lyrics: its lines in order,
    // then again.
    List<String> shown = new ArrayList<>(lyrics(3));
    shown.addAll(lyrics(3));
    assertEquals(shown, run.tabPart.stream().map(p -> p.txt).toList());
  }

  @Test
  void stopClosesThePlayerAndReleasesTheCard() throws Exception {
    Recorder sketch = start();
    while (sketch.frames.size() < 10) Thread.sleep(50);
    assertEquals(3, openPlaybackLines(), "the line input's monitor and one player of the first song, not two");
    sketch.stop();
    Thread.sleep(500);
    assertEquals(0, openPlaybackLines());
    int position = sketch.musique.position();
    Thread.sleep(300);
    // An unchanged position after 300 ms shows the stopped player no longer advances.
    assertEquals(position, sketch.musique.position());
  }
}
