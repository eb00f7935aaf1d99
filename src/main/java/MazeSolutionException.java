/**
 * Unchecked error raised for an illegal move or back-up on a path.
 */
public class MazeSolutionException extends Error {
    public MazeSolutionException(String message) {
        super(message);
    }
}
