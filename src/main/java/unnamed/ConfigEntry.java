/*
 * Plain mutable holder of a count, a byte flag and a name.
 */
package unnamed;

public final class ConfigEntry {
    public Integer count;
    public byte flag;
    public String name;
}
