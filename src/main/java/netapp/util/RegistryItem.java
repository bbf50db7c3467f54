/*
 * Mutable key/value pair returned by registry walks, with public fields.
 */
package netapp.util;

public class RegistryItem {
    public String key, value;
    public RegistryItem(String key, String value) {
	this.key = key;
	this.value = value;
    }
}
