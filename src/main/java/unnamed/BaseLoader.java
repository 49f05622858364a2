/*
 * Abstract subtype of AbstractLoader that adds no members of its own.
 */
package unnamed;

public abstract class BaseLoader extends AbstractLoader {
}
