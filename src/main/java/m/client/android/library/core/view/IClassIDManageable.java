package m.client.android.library.core.view;

/**
 * A screen registered in the activity history under its own class id.
 */
public interface IClassIDManageable {
	public void addClassId();

	public int getClassId();

	public int getNextClassId();
}
