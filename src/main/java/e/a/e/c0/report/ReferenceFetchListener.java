package e.a.e.c0.report;

/**
 * A callback interface that listen to a fetchReference
 *
 */
public interface ReferenceFetchListener {
    void onFailed();
}
