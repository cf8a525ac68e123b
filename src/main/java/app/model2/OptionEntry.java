package app.model2;

/**
 * All fields are set once in the constructor and are only read through getters afterwards.
 */
public class OptionEntry {
	private boolean enabled;
	private String name;
	private String label, hint;
	private int id;

	public OptionEntry(int id, String name, String label, String hint, boolean enabled) {
		this.id = id;
		this.name = name;
		this.label = label;
		this.hint = hint;
		this.enabled = enabled;
	}

	public String getHint() {
		return hint;
	}

	public String getLabel() {
		return label;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
