public class Pi
{
  public static void main (String [] args) {
    System.out.println ( 4.0f * calc (0, 0, 1, 1));
  }

  /**
   * Sums the Leibniz series 1 - 1/3 + 1/5 ...; stops when a term no longer changes the float sum
   * or the sum flips back to the value two steps earlier.
   */
  public static float calc (float prev1, float prev2, int index, int sign) {
    float now, c = 1.0f;

    // sum the series until the float value stops changing
    while (true) {
      now = prev1 + (sign*c)/index;
      // Comparing with prev2 catches the case where the last bit alternates between two values
      // forever.
      if (now==prev1 || now==prev2)
        return now;
      prev2 = prev1;
      prev1 = now;
      index += 2;
      sign = -sign;
    }
  }
}
