/*
 * Drives the maze GUI through its buttons and checks the results, and tests MazeImpl and
 * MazeSolution directly. generateAndSolve opens a MazeFrame, clicks the generator, size, optional
 * Animate and Generate Maze buttons on the event thread, and polls until the display panel holds a
 * maze and Generate Maze is enabled again. It then checks the maze is perfect, solves it the same
 * way and checks the solution move by move.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class MazeTest {

    /**
     * Depth-first over the component tree, returning the first component of the type whose button
     * text equals text, or the first of the type when text is null; a text is only usable with
     * button types, since it is read through a cast to AbstractButton.
     */
    private static Component find(Container c, Class<?> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
                return child;
            if (child instanceof Container) {
                Component found = find((Container) child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(MazeFrame frame, String text) throws Exception {
        AbstractButton b = (AbstractButton) find(frame.getContentPane(), AbstractButton.class, text);
        // invokeAndWait runs the click on the Swing event thread and returns only once it has been
        // handled.
        SwingUtilities.invokeAndWait(b::doClick);
    }

    private static void waitUntil(MazeFrame frame, java.util.function.BooleanSupplier done) throws Exception {
        AbstractButton generate = (AbstractButton) find(frame.getContentPane(), AbstractButton.class, "Generate Maze");
        // Polls every 20 ms for up to 500 rounds, about ten seconds, until the condition holds and
        // Generate Maze is enabled again; the assert below fails the test on timeout.
        for (int i = 0; i < 500 && !(done.getAsBoolean() && generate.isEnabled()); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean() && generate.isEnabled());
    }

    /** Every cell reachable from the start through open walls, and exactly width*height-1 walls open. */
    private static void assertPerfect(Maze m, int size) {
        assertEquals(size, m.getWidth());
        assertEquals(size, m.getHeight());
        // Counting only east and south openings counts each shared wall once; a spanning tree of
        // n*n cells has n*n-1 of them, 99 for 10x10.
        int open = 0;
        for (int x = 0; x < size; x++)
            for (int y = 0; y < size; y++) {
                if (m.canMoveEastFrom(x, y)) open++;
                if (m.canMoveSouthFrom(x, y)) open++;
            }
        assertEquals(size * size - 1, open);
        // Breadth-first search from (0,0); reaching all n*n cells with only n*n-1 openings means
        // the maze is connected and has no loops.
        boolean[][] seen = new boolean[size][size];
        java.util.ArrayDeque<int[]> todo = new java.util.ArrayDeque<>();
        todo.add(new int[] {0, 0});
        seen[0][0] = true;
        int count = 0;
        while (!todo.isEmpty()) {
            int[] p = todo.poll();
            count++;
            int x = p[0], y = p[1];
            int[][] next = {
                m.canMoveNorthFrom(x, y) ? new int[] {x, y - 1} : null,
                m.canMoveSouthFrom(x, y) ? new int[] {x, y + 1} : null,
                m.canMoveEastFrom(x, y) ? new int[] {x + 1, y} : null,
                m.canMoveWestFrom(x, y) ? new int[] {x - 1, y} : null };
            for (int[] n : next)
                if (n != null && !seen[n[0]][n[1]]) { seen[n[0]][n[1]] = true; todo.add(n); }
        }
        assertEquals(size * size, count);
    }

    private static void assertSolves(Maze m, MazeSolution s) {
        int[] xs = s.getXPositions(), ys = s.getYPositions();
        assertEquals(m.getStartXPosition(), xs[0]);
        assertEquals(m.getStartYPosition(), ys[0]);
        assertEquals(m.getEndXPosition(), xs[xs.length - 1]);
        assertEquals(m.getEndYPosition(), ys[ys.length - 1]);
        for (int i = 1; i < xs.length; i++) {
            int dx = xs[i] - xs[i - 1], dy = ys[i] - ys[i - 1];
            int x = xs[i - 1], y = ys[i - 1];
            // Each step must move one cell east, west, south or north, and through an open wall.
            assertTrue(dx == 1 && dy == 0 && m.canMoveEastFrom(x, y) || dx == -1 && dy == 0 && m.canMoveWestFrom(x, y)
                || dx == 0 && dy == 1 && m.canMoveSouthFrom(x, y) || dx == 0 && dy == -1 && m.canMoveNorthFrom(x, y));
        }
    }

    private static void generateAndSolve(String generator, String size, int n, String solver, boolean animate) throws Exception {
        MazeFrame frame = new MazeFrame();
        try {
            MazeDisplayPanel panel = (MazeDisplayPanel) find(frame.getContentPane(), MazeDisplayPanel.class, null);
            click(frame, generator);
            click(frame, size);
            if (animate) click(frame, "Animate");
            click(frame, "Generate Maze");
            waitUntil(frame, () -> panel.getCurrentMaze() != null);
            assertPerfect(panel.getCurrentMaze(), n);
            click(frame, solver);
            click(frame, "Solve Maze");
            waitUntil(frame, () -> panel.getCurrentSolution() != null);
            assertSolves(panel.getCurrentMaze(), panel.getCurrentSolution());
        } finally {
            // Disposes the frame even when an assertion fails.
            frame.dispose();
        }
    }

    @Test
    public void providedGeneratorAndSolver() throws Exception {
        generateAndSolve("Use provided generator", "Medium (20x20)", 20, "Use provided solver", false);
    }

    @Test
    public void myGeneratorAndSolverAnimated() throws Exception {
        generateAndSolve("Use my generator", "Small (10x10)", 10, "Use my solver", true);
    }

    @Test
    public void wallsAreSharedAndPositionsChecked() {
        // 3 wide and 2 high, so x runs 0..2 and y 0..1; removing the wall east of (0,0) must also
        // open the way west from (1,0), as the wall is shared.
        MazeImpl m = new MazeImpl(3, 2);
        assertFalse(m.canMoveEastFrom(0, 0));
        m.removeWallEastOf(0, 0);
        assertTrue(m.canMoveWestFrom(1, 0));
        m.removeWallSouthOf(2, 0);
        assertTrue(m.canMoveNorthFrom(2, 1));
        assertFalse(m.canMoveSouthFrom(2, 1));
        assertFalse(m.canMoveEastFrom(2, 1));
        // x=3 is outside a maze 3 wide, and y=-1 outside any maze, so both must be rejected.
        assertThrows(IllegalArgumentException.class, () -> m.canMoveNorthFrom(3, 0));
        assertThrows(IllegalArgumentException.class, () -> m.canMoveWestFrom(0, -1));
        // The clone must own its walls: closing one in the copy leaves the original open.
        MazeImpl copy = (MazeImpl) assertDoesNotThrow(m::clone);
        copy.addWallEastOf(0, 0);
        assertTrue(m.canMoveEastFrom(0, 0));
    }

    @Test
    public void solutionBoundsAndBackUp() {
        // A 2x2 solution from (0,0) to (1,1): moves off the grid, and backing up with no move
        // made, must throw.
        MazeSolution s = MazeSolutionFactory.createMazeSolution(2, 2, 0, 0, 1, 1);
        assertThrows(MazeSolutionException.class, s::moveNorth);
        assertThrows(MazeSolutionException.class, s::moveWest);
        assertThrows(MazeSolutionException.class, s::backUp);
        s.moveEast();
        assertThrows(MazeSolutionException.class, s::moveEast);
        s.moveSouth();
        assertTrue(s.solutionComplete());
        s.backUp();
        // The length counts positions, start included: start and the east move remain after
        // backUp.
        assertEquals(2, s.getLength());
        assertFalse(s.solutionComplete());
        // 10000 more moves on a 2x2 grid show the path grows without limit: 2 + 10000 = 10002.
        for (int i = 0; i < 5000; i++) { s.moveWest(); s.moveEast(); }
        assertEquals(10002, s.getLength());
    }
}
