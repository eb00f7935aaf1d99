/*
 * Runs small command-line programs with System.out redirected and checks what they print, and
 * tests Quicksort.sort and the TreeSet class directly.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ProgramsTest {

    interface Main { void run() throws Exception; }

    /**
     * Restores the previous System.out in finally, even if the program throws; the captured text
     * is trimmed.
     */
    private static String output(Main main) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return bytes.toString().trim();
    }

    /**
     * Collects the set in iteration order, which the assertions expect to be ascending.
     */
    private static List<Object> elements(TreeSet t) {
        List<Object> l = new ArrayList<>();
        for (Iterator it = t.iterator(); it.hasNext(); ) l.add(it.next());
        return l;
    }

    @Test
    public void piAndPrecision() throws Exception {
        assertEquals(Math.PI, Double.parseDouble(output(() -> Pi.main(new String[0]))), 1e-3);
        assertEquals("0.9999999999999999==1 ist false", output(() -> Precision.main(new String[0])));
    }

    @Test
    public void primetest() throws Exception {
        assertEquals("true", output(() -> Primetest.main(new String[] {"97"})));
        assertEquals("false", output(() -> Primetest.main(new String[] {"91"})));
        // 1 must count as not prime; with no argument a usage message is printed.
        assertEquals("false", output(() -> Primetest.main(new String[] {"1"})));
        assertTrue(output(() -> Primetest.main(new String[0])).startsWith("Usage"));
    }

    @Test
    public void quicksort() throws Exception {
        // Expected output puts 10 before 9 and digits before letters, as String order does.
        assertEquals("Result: 10 9 apple pear pear", output(() -> Quicksort.main(new String[] {"pear", "9", "apple", "pear", "10"})));
        String[] two = {"b", "a"};
        Quicksort.sort(two);
        assertArrayEquals(new String[] {"a", "b"}, two);
        String[] same = {"c", "a", "c", "a", "b", "c"};
        Quicksort.sort(same);
        assertArrayEquals(new String[] {"a", "a", "b", "c", "c", "c"}, same);
    }

    @Test
    public void treeSetMainPrintsSortedSets() throws Exception {
        String out = output(() -> TreeSet.main(new String[0]));
        // Only lines starting with [ are checked: each must list strictly increasing integers
        // separated by single spaces.
        for (String line : out.split("\n")) {
            if (!line.startsWith("[")) continue;
            String[] items = line.substring(1, line.length() - 1).trim().split(" ");
            for (int i = 1; i < items.length; i++)
                assertTrue(Integer.parseInt(items[i - 1]) < Integer.parseInt(items[i]), line);
        }
    }

    @Test
    public void treeSetRemovesInnerNodesAndRoot() {
        TreeSet t = new TreeSet();
        // Builds 50 at the top, 30 with children 20 and 40, and 35 under 40, so removing 30 takes
        // out a node with two children and removing 50 takes out the top.
        for (int v : new int[] {50, 30, 70, 20, 40, 35, 60, 80}) t.add(v);
        // Adding an element already present returns false.
        assertFalse(t.add(40));
        assertTrue(t.remove(30));
        assertEquals(List.of(20, 35, 40, 50, 60, 70, 80), elements(t));
        assertTrue(t.remove(50));
        assertTrue(t.remove(40));
        assertEquals(List.of(20, 35, 60, 70, 80), elements(t));
        assertFalse(t.contains(50));
        assertFalse(t.remove(99));
        for (int v : new int[] {20, 35, 60, 70, 80}) assertTrue(t.remove(v));
        assertEquals(List.of(), elements(t));
    }
}
