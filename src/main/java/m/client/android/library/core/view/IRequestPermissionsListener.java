package m.client.android.library.core.view;

/**
 * Told the outcome of a permission request made through AbstractActivity.
 */
public interface IRequestPermissionsListener {
	public void permissionGranted();

	public void permissionDenied();
}
