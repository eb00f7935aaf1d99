/**
 * Adds one sixth six times and prints whether the double sum equals exactly 1.
 */
public class Precision
{
	public static void main (String [] argv) {
		double d = 1.0/6.0;
		double s = 0.0;

		for (int i=0; i<6; i++) s += d;
		System.out.println (s + "==1 ist " + (s==1.0));
	}
}
