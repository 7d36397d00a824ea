/*
 * Checks Slowreduit.shiftBlur1 on a 5 by 4 image of seeded random pixels. Each red, green and blue
 * byte must become four times its own value plus its four neighbours, divided by 8, and alpha must
 * become 0xFF.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;
import org.junit.jupiter.api.Test;

class ShiftBlurTest {
  static final int W = 5, H = 4;

  static int channel(int[] pixels, int x, int y, int shift) {
    // floorMod wraps the edges: x = -1, y = 0 reads the last column, pixels[4].
    return pixels[Math.floorMod(x, W) + W * Math.floorMod(y, H)] >> shift & 255;
  }

  @Test
  void eachPixelAveragesWithItsFourNeighboursWrappingAtEveryEdge() {
    Slowreduit sketch = new Slowreduit();
    sketch.width = W;
    sketch.height = H;
    int[] pixels = new int[W * H], out = new int[W * H];
    Random random = new Random(7);
    for (int i = 0; i < pixels.length; i++) pixels[i] = random.nextInt();
    sketch.shiftBlur1(pixels, out);
    for (int y = 0; y < H; y++) {
      for (int x = 0; x < W; x++) {
        int expected = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
          int sum = 4 * channel(pixels, x, y, shift) + channel(pixels, x - 1, y, shift) + channel(pixels, x + 1, y, shift)
              + channel(pixels, x, y - 1, shift) + channel(pixels, x, y + 1, shift);
          // A centre of 100 with neighbours 50, 60, 70 and 80 gives (400 + 260) >> 3 = 82. The
          // largest sum, 8 * 255, still fits in one byte after the shift.
          expected |= (sum >> 3) << shift;
        }
        assertEquals(Integer.toHexString(expected), Integer.toHexString(out[x + W * y]), "pixel " + x + "," + y);
      }
    }
  }
}
