package app.core.permissions;

/**
 * Asked by the recordings list to confirm and carry out the delete of the row at a position.
 */
public interface PermissionRequester {
    void onDeleteRequested(int position);
}
