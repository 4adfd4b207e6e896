package unnamed;

/**
 * Told by the portal SDK that a result is ready; the result itself is read with
 * GameController.pollResult().
 */
public interface ResultListener {
    void onResult();
}
