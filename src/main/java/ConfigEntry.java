/**
 * Plain field holder; unset fields stay 0 or null.
 */
public class ConfigEntry {
	public int index;
	public int count;
	public String title;
	public String url;
	public String author;
	public String name;

	public ConfigEntry() {
	}
}
