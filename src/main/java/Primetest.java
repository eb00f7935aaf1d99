/**
 * Tests the command-line integer for primality: prime reports whether its smallest divisor, found
 * by trial division upward from 2 while test squared stays at most n, is n itself, with 1 excluded
 * explicitly.
 */
public class Primetest {
  public static final int MIN = 2;

  public static int findDivisor (int test, int n) {
    while (test*test <= n) {
      if (n % test == 0) 
        return test;
      else
        test++;
    }
    return n;
  }

  public static int smallestDivisor (int n) {
    return findDivisor (MIN,n);
  }  

  public static void main (String[] argv) throws Exception {
    if (argv.length==1) 
      System.out.println (prime(Integer.parseInt(argv[0])));
    else
      System.out.println ("Usage: exactly one argument, the positive integer to test.");
  }

  public static boolean prime (int n) {
    if (n==1) return false;
    return smallestDivisor(n)==n;
  }

}
