/*
 * Plain mutable pair of two strings, both starting empty.
 */
package app.model2;

//键值对应实体类
public class KeyValuePair {

	public String key = "";

	public String value = "";

	public KeyValuePair() {

	}

}
