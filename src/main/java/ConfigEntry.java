/**
 * Plain holder of two ints, type and pending, and four string parameters.
 */
public class ConfigEntry {
	public int type;
	public int pending;
	public String param1;
	public String param2;
	public String param3;
	public String param4;

	public ConfigEntry() {
	}
}
