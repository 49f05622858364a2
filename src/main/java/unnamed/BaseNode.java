/*
 * Abstract subclass of KeyTemplateSpec that adds no members of its own.
 */
package unnamed;

public abstract class BaseNode extends KeyTemplateSpec {}
