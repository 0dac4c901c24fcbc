/*
 * Pairs a description, read only through getDescription, with an id that is a public, writable
 * field.
 */
package doug.nasc.dspt;

/**
 * One row of the codigos table: its text (codigo1, possibly cut) and its _id.
 */
public class HsCode {
	private String description;
	public String id;

	public HsCode(String description, String id) {
		this.description = description;
		this.id = id;
	}

	public String getDescription() {
		return description;
	}
}
