/**
 * Builds a MazeSolutionImpl path for the given maze size, start and end.
 */
public class MazeSolutionFactory {

    public static MazeSolution createMazeSolution(int width, int height, int startX, int startY, int endX, int endY) {
        return new MazeSolutionImpl(width, height, startX, startY, endX, endY);
    }

}
